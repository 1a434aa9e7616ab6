/*
 * Runs Bluetooth LE discovery and connection for the Unity side and reports results through
 * UnityHandler. startBleScan turns the adapter on; while it is still off, a state receiver waits
 * for STATE_ON and then starts the scan again. Each device is reported as FOUND_DEVICE only once
 * per scan. connectGatt takes an address found by the current scan and binds BluetoothLeService,
 * and the service connection then runs init and connect. Commands and board-name changes go
 * through only while the service is bound. The flags isScan, isWaitBluetoothOn and
 * isServiceBinding keep register and unregister, and bind and unbind, in matching pairs.
 */
package com.dorritra.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dorritra.plugin.bluetooth.model.Device;
import com.dorritra.plugin.unity.SendType;
import com.dorritra.plugin.unity.UnityHandler;

import java.util.ArrayList;
import java.util.List;

public class BluetoothHandler {
    private static final String TAG = BluetoothHandler.class.getSimpleName();

    /**
     * Payload codes for CONNECTION_FAIL; here EMPTY_ADDRESS and BLE_INIT_FAIL are sent, and the
     * rest are visible to the package.
     */
    static final String EMPTY_ADDRESS = "EMPTY_ADDRESS";
    static final String BLE_INIT_FAIL = "BLE_INIT_FAIL";
    static final String NOT_FOUND_DEVICE = "NOT_FOUND_DEVICE";
    static final String FAIL_CONNECT_BLE_GATT = "FAIL_CONNECT_BLE_GATT";
    static final String EMPTY_BLE_GATT_SERVICE = "EMPTY_BLE_GATT_SERVICE";
    static final String NOT_FOUND_CHARACTERISTIC = "NOT_FOUND_CHARACTERISTIC";

    private final UnityHandler unityHandler = UnityHandler.getInstance();
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Non-null from onServiceConnected until an unbind or onServiceDisconnected resets it.
     */
    private BluetoothLeService gattService;
    /**
     * Devices seen since the last scan start; used to drop duplicate reports and to check
     * addresses passed to connectGatt.
     */
    private List<BluetoothDevice> devices;
    /**
     * Set by connectGatt, read in onServiceConnected, then set back to an empty string after each
     * init or connect attempt.
     */
    private String selectedDeviceAddress;

    private boolean isScan = false;
    private boolean isServiceBinding = false;
    /**
     * True while bluetoothOnReceiver is registered; it stops a second registration, and an
     * unregister of a receiver that isn't registered, which Android rejects with an
     * IllegalArgumentException.
     */
    private boolean isWaitBluetoothOn = false;

    public BluetoothHandler(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.devices = new ArrayList<BluetoothDevice>();
    }

    /**
     * Repeated calls while the adapter is still off register the receiver only once, and each
     * returns without scanning.
     */
    public void startBleScan() {
        checkBluetoothOn();

        // A scan cannot start before the adapter is on; bluetoothOnReceiver starts it then.
        if (!bluetoothAdapter.isEnabled()) {
            if (!isWaitBluetoothOn) {
                isWaitBluetoothOn = true;
                context.registerReceiver(bluetoothOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            return;
        }

        // A running scan is stopped and then started again, which empties the device list, so
        // every nearby device is reported anew.
        if (isScan) {
            scanLeDevice(false);
        }
        scanLeDevice(true);
    }

    /**
     * enable() only starts turning the adapter on, so isEnabled can still be false right after it
     * returns.
     */
    private void checkBluetoothOn() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * scan bluetooth device
     *
     * @param scan true => scan start, false => scan stop
     */
    public void scanLeDevice(final boolean scan) {
        if (bluetoothAdapter == null) return;
        unityHandler.sendLog("scanLeDevice#isScan : " + isScan + ", scan : " + scan);
        if (scan) {
            // Clearing here lets devices from an earlier scan be reported again.
            devices.clear();
            isScan = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            isScan = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            // A scan still waiting for the adapter is cancelled too.
            if (isWaitBluetoothOn) {
                isWaitBluetoothOn = false;
                context.unregisterReceiver(bluetoothOnReceiver);
            }
        }
    }

    private final BroadcastReceiver bluetoothOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Other states, such as turning on, are ignored, and the receiver stays registered
            // until STATE_ON arrives.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                isWaitBluetoothOn = false;
                // Flag cleared and receiver removed before startBleScan, so the restarted scan
                // doesn't see a pending wait.
                context.unregisterReceiver(this);
                startBleScan();
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Called once for each advertisement, often many times for the same device.
            sendBluetoothDevice(device);
        }
    };

    private void sendBluetoothDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so a device that advertises ten times gives
        // one FOUND_DEVICE message.
        if(!devices.contains(device)) {
            devices.add(device);
            unityHandler.sendDataForUnity(SendType.FOUND_DEVICE, new Device(device.getName(), device.getAddress()).toString());
            Log.d(TAG, "onLeScan#scanCallback device name : " + device.getName() + ", address : " + device.getAddress());
            unityHandler.sendLog("scanCallback device name : " + device.getName() + ", address : " + device.getAddress());
        }
    }

    /**
     * connect bluetooth device
     */
    public void connectGatt(String address) {
        checkBluetoothOn();

        // Only an address from the current scan list is taken, matched exactly with String.equals.
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                selectedDeviceAddress = address;
                break;
            }
        }

        // Null or empty means no address was chosen: Unity gets EMPTY_ADDRESS and no binding is
        // made.
        if (TextUtils.isEmpty(selectedDeviceAddress)) {
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL, EMPTY_ADDRESS);
            return;
        }

        // An existing binding is dropped first, so the new bind gets its own onServiceConnected
        // with the new address.
        if (isServiceBinding) {
            context.unbindService(serviceConnection);
            gattService = null;
            isServiceBinding = false;
        }

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // Binding is asynchronous; the connection continues in
        // serviceConnection.onServiceConnected.
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the scan, drops the service binding and forgets the found devices.
     */
    public void close() {
        if (isServiceBinding) {
            context.unbindService(serviceConnection);
            gattService = null;
            isServiceBinding = false;
        }
        scanLeDevice(false);
        devices.clear();
    }


    public void disconnect() {
        if (!isServiceBinding) {
            unityHandler.sendLog("No connect device");
            return;
        }
        context.unbindService(serviceConnection);
        gattService = null;
        isServiceBinding = false;
    }

    public void sendCommand(byte[] data) {
        if (!isServiceBinding) {
            unityHandler.sendLog("No connect device");
            return;
        }

        // Logs the bytes decoded with the platform default charset.
        unityHandler.sendLog("sendCommand#data : " + new String(data));
        gattService.sendCommand(data);
    }

    public void changeBoardName(String boardName) {
        if (!isServiceBinding) {
            unityHandler.sendLog("No connect device");
            return;
        }
        gattService.changeBoardName(boardName);
    }



    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes BluetoothLeService returns its GattServiceBinder from onBind.
            gattService = ((BluetoothLeService.GattServiceBinder) service).getService();
            isServiceBinding = true;

            // On init failure the binding stays in place and only the BLE_INIT_FAIL code is
            // reported.
            if (!gattService.init()) {
                Log.d(TAG, "onServiceConnected#service init fail");
                unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL, BLE_INIT_FAIL);
                selectedDeviceAddress = "";
                return;
            }

            // A failed connect unbinds through disconnect without sending a CONNECTION_FAIL
            // message.
            if (!gattService.connect(selectedDeviceAddress)) {
                Log.e(TAG, "onServiceConnected#current device not connected!!!(" + selectedDeviceAddress + ")");
                disconnect();
            }
            selectedDeviceAddress = "";
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Called when the service is lost; with the flag false, the command methods log "No
            // connect device" instead of calling a null service.
            isServiceBinding = false;
            gattService = null;
        }
    };
}
