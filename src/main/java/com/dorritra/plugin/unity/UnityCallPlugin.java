/*
 * Serves as the entry point Unity calls into. Each public method logs to Logcat, and most also log
 * to Unity, before delegating to the BluetoothHandler or UserIdHandler built in the constructor.
 * Results reach Unity as messages through the shared UnityHandler singleton rather than as return
 * values. getGpsState is the only method here that sends its result to Unity itself.
 */
package com.dorritra.plugin.unity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorritra.plugin.UnityView;
import com.dorritra.plugin.bluetooth.BluetoothHandler;
import com.dorritra.plugin.user.UserIdHandler;

@SuppressWarnings("all")
public class UnityCallPlugin {
    private static final String TAG = UnityCallPlugin.class.getSimpleName();

    private final UnityView view;
    private final UnityHandler unityHandler;
    private final Context context;
    private final BluetoothHandler bluetoothHandler;
    private final UserIdHandler userIdHandler;

    /**
     * The view's activity is read once here and kept as the context that both handlers hold for
     * their lifetime.
     */
    public UnityCallPlugin(UnityView view, BluetoothAdapter adapter) {
        this.unityHandler = UnityHandler.getInstance();
        this.view = view;
        this.context = view.getActivity();
        this.bluetoothHandler = new BluetoothHandler(context, adapter);
        this.userIdHandler = new UserIdHandler(context);
    }

    public void getGpsState() {
        Log.d(TAG, "getGpsState");
        // Any running scan is stopped first, so each GPS check also ends discovery.
        cancelDiscovery();
        if(view.checkGspState()) {
            unityHandler.sendDataForUnity(SendType.GPS_STATE_RESULT, "ON");
        } else {
            unityHandler.sendDataForUnity(SendType.GPS_STATE_RESULT, "OFF");
        }
    }

    public void startDiscovery() {
        Log.d(TAG, "startDiscovery");
        unityHandler.sendLog("startDiscovery");
        // Without permission nothing is scanned, and Unity only receives the log line; no result
        // message is sent.
        if(view.permissionEnable()) {
            Log.d(TAG, "startDiscovery#permission enable true");
            unityHandler.sendLog("startDiscovery#permission enable true");
            bluetoothHandler.startBleScan();
        } else {
            Log.d(TAG, "startDiscovery#permission enable false");
            unityHandler.sendLog("startDiscovery#permission enable false");
        }
    }

    public void cancelDiscovery() {
        Log.d(TAG, "cancelDiscovery");
        unityHandler.sendLog("cancelDiscovery");
        bluetoothHandler.scanLeDevice(false);
    }

    public void connectDeviceByAddress(final String address) {
        Log.d(TAG, "connectDeviceByAddress#address : " + address);
        unityHandler.sendLog("connectDeviceByAddress#address : " + address);
        bluetoothHandler.connectGatt(address);
    }

    public void sendCommand(final String commend) {
        Log.d(TAG, "sendCommand#commend : " + commend);
        unityHandler.sendLog("sendCommand#commend : " + commend);
        // Expects comma-separated signed decimal bytes; for example "1,-2,127" becomes {1, -2,
        // 127}. Values outside -128..127, spaces or an empty string make Byte.parseByte throw
        // NumberFormatException, and a null string throws here, so nothing reaches the device in
        // those cases.
        String[] data = commend.split(",");
        byte[] dataByte = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            dataByte[i] = Byte.parseByte(data[i]);
        }
        bluetoothHandler.sendCommand(dataByte);
    }

    public void sendCommand(final byte[] commend) {
        // new String decodes with the platform charset only for the log text, and the bytes are
        // passed on unchanged. Unlike the string overload, this one sends nothing to Unity's log.
        Log.d(TAG, "sendCommand#commend : " + new String(commend));
        bluetoothHandler.sendCommand(commend);
    }

    public void disconnectDevice() {
        Log.d(TAG, "disconnectDevice");
        unityHandler.sendLog("disconnectDevice");
        bluetoothHandler.disconnect();
    }

    public void changeBoardName(final String text) {
        Log.d(TAG, "changeBoardName");
        unityHandler.sendLog("changeBoardName");
        bluetoothHandler.changeBoardName(text);
    }

    public void getAppUserId(final String packageName, final String action) {
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android. The id arrives later through SendUserDataHandler, not from this call.
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        userIdHandler.startService(intent);
    }

    /**
     * Releases the Bluetooth side and any service binding still held by UserIdHandler.
     */
    public void close() {
        bluetoothHandler.close();
        userIdHandler.close();
    }
}
