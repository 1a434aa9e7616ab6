/*
 * Runs as a bound Android service that holds one BLE GATT connection and reports every outcome to
 * Unity through UnityHandler. A client binds, gets this instance from the binder, calls init() to
 * obtain the adapter, and then calls connect(address). From there gattCallback drives the flow: it
 * marks the link connected, discovers services, picks out the serial read and write
 * characteristics and the device-name characteristic, and turns on notifications for reads.
 * sendCommand and changeBoardName write through the stored characteristics, and the device's
 * answers come back in onCharacteristicWrite. connectState, deviceAddress and isReconnect are
 * shared between the public calls and the callback, and unbinding closes the gatt.
 */
package com.dorritra.plugin.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dorritra.plugin.bluetooth.uuid.BleUUID;
import com.dorritra.plugin.unity.SendType;
import com.dorritra.plugin.unity.UnityHandler;

import java.util.UUID;

public class BluetoothLeService extends Service {

    /**
     * connect() sets CONNECTING, and the callback sets CONNECTED or DISCONNECTED. When a link ends
     * or fails, the callback reads this state to decide whether Unity gets CONNECTION_LOST or
     * CONNECTION_FAIL.
     */
    enum ConnectState{
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Returned from onBind, so a bound client can call getService() and use this instance's public
     * methods directly.
     */
    private final IBinder binder = new GattServiceBinder();

    private final UnityHandler unityHandler = UnityHandler.getInstance();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * These four fields are filled only by generatorServiceAndCharacteristic during service
     * discovery, and they stay null until a matching service is seen.
     */
    private BluetoothGattDescriptor readDescriptor;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic nameChangeCharacteristic;

    /**
     * Holds the address of the current gatt. connect() uses it to reuse a gatt, and the callback
     * uses it to retry. close() clears it.
     */
    private String deviceAddress;
    private ConnectState connectState = ConnectState.DISCONNECTED;
    /**
     * Records whether the single automatic retry after a failed connect has been used. close()
     * resets it, so each new connection gets one retry.
     */
    private boolean isReconnect = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false when there is no BluetoothManager or no adapter. Until this succeeds,
     * connect() reports BLE_INIT_FAIL, so init() must run first.
     */
    public boolean init() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    public boolean connect(String address){

        if(bluetoothAdapter == null){
            Log.e(TAG,"블루투스 어댑터가 초기화가 안됨");
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.BLE_INIT_FAIL);
            return false;
        }

        if(TextUtils.isEmpty(address)){
            Log.d(TAG,"connect#is empty address");
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.EMPTY_ADDRESS);
            return false;
        }

        // A second connect() with the same address while the gatt is still open reuses it through
        // gatt.connect() and does not call connectGatt again. After close() the gatt is null, so
        // the same address builds a new connection.
        if(deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null){
            Log.d(TAG, "재 연결을 위해 기존 BluetoothGatt를 사용");
            unityHandler.sendLog("retry connecting...");
            if(bluetoothGatt.connect()){
                connectState = ConnectState.CONNECTING;
                return true;
            }else{
                unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.FAIL_CONNECT_BLE_GATT);
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG,"connect#디바이스를 찾을 수 없습니다. 연결할 수 없습니다.");
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.NOT_FOUND_DEVICE);
            return false;
        }
        // autoConnect is false, so this is a single direct attempt. Its results arrive in
        // gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG,"새 연결을 만들려고 시도 중...");

        if(bluetoothGatt == null){
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.FAIL_CONNECT_BLE_GATT);
            return false;
        }

        // The address is stored only after connectGatt returns a gatt, so an attempt that fails
        // here leaves the earlier address in place.
        deviceAddress = address;
        connectState = ConnectState.CONNECTING;

        return true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Does nothing when no gatt exists. Otherwise it releases the gatt and clears the address and
     * retry flag, so the next connect() takes the new-connection path.
     */
    private void close(){
        if(bluetoothGatt == null) return;

        deviceAddress = null;
        isReconnect = false;

        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Any "false" reported here means the write could not be started. When a write is accepted,
     * the device's result is reported later from onCharacteristicWrite.
     */
    public void sendCommand(byte[] commend){
        writeData(commend);
    }

    public void changeBoardName(String name){
        // Both the gatt and the discovered name characteristic are needed. Before discovery
        // finishes, this reports NOT_FOUND_CHARACTERISTIC.
        if(bluetoothGatt == null || nameChangeCharacteristic == null){
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.NOT_FOUND_CHARACTERISTIC);
            return;
        }

        if(!nameChangeCharacteristic.setValue(name)){
            unityHandler.sendDataForUnity(SendType.RESULT_CHANGE_BOARD_NAME,"false");
        }

        if(!bluetoothGatt.writeCharacteristic(nameChangeCharacteristic)){
            unityHandler.sendDataForUnity(SendType.RESULT_CHANGE_BOARD_NAME,"false");
        }
    }

    private void writeData(byte[] data){

        // writeCharacteristic is set only after the serial service's read characteristic and its
        // descriptor were found, so a missing descriptor also leads here.
        if(writeCharacteristic == null || bluetoothGatt == null){
            unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.NOT_FOUND_CHARACTERISTIC);
            return;
        }

        if(!writeCharacteristic.setValue(data)){
            unityHandler.sendDataForUnity(SendType.RESULT_SEND_COMMAND,"false");
        }

        if(!bluetoothGatt.writeCharacteristic(writeCharacteristic)){
            unityHandler.sendDataForUnity(SendType.RESULT_SEND_COMMAND,"false");
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.d(TAG,"onConnectionStateChange#status : "+status+", newState : "+newState);
            unityHandler.sendLog("onConnectionStateChange#status : "+status+", newState : "+newState);

            // A failure while CONNECTED is reported as a lost link and closes the gatt. Any other
            // failure starts one more connect() with the stored address; when that attempt fails
            // too, it is reported as FAIL_CONNECT_BLE_GATT and the gatt is closed.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                if(connectState == ConnectState.CONNECTED){
                    unityHandler.sendDataForUnity(SendType.CONNECTION_LOST,"connection state disconnected");
                    connectState = ConnectState.DISCONNECTED;
                    close();
                }else if(!isReconnect){
                    Log.e(TAG,"onConnectionStateChange#connect error, reconnect start");
                    unityHandler.sendLog("connect error, reconnect start");
                    isReconnect = true;
                    // Because bluetoothGatt and deviceAddress are both still set, this call takes
                    // the reuse path in connect() and calls gatt.connect() on the same gatt.
                    connect(deviceAddress);
                }else{
                    unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.FAIL_CONNECT_BLE_GATT);
                    connectState = ConnectState.DISCONNECTED;
                    close();
                }
                return;
            }

            // The connected state with a success status starts service discovery, and the result
            // arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG,"onConnectionStateChange#gatt connect finish and found characteristic");
                unityHandler.sendLog("gatt connect finish and found characteristic");

                connectState = ConnectState.CONNECTED;
                bluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop after CONNECTED is reported as a lost connection. A disconnect while
                // still CONNECTING is reported as a failed connect. Both cases close the gatt.
                if(connectState == ConnectState.CONNECTED){
                    unityHandler.sendDataForUnity(SendType.CONNECTION_LOST,"connection state disconnected");
                }else{
                    unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.FAIL_CONNECT_BLE_GATT);
                }
                Log.d(TAG, "onConnectionStateChange GTAA 서버와 연결이 해제되었습니다.");
                connectState = ConnectState.DISCONNECTED;
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if(status != BluetoothGatt.GATT_SUCCESS) {
                unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.FAIL_CONNECT_BLE_GATT);
                return;
            }

            // An empty service list triggers connect() and discoverServices() again, which retries
            // discovery without reporting a failure.
            if(gatt.getServices().isEmpty()){
                unityHandler.sendLog(BluetoothHandler.EMPTY_BLE_GATT_SERVICE);
                gatt.connect();

                gatt.discoverServices();
                return;
            }

            // Each service is matched by UUID, so only the generic and serial services set fields.
            for (BluetoothGattService service : gatt.getServices()) {
                generatorServiceAndCharacteristic(gatt,service);
            }

            // If any of the four is missing, NOT_FOUND_CHARACTERISTIC is reported but the gatt
            // stays open. Success is not reported here: it comes from onDescriptorWrite.
            if(readCharacteristic == null || readDescriptor == null || writeCharacteristic == null || nameChangeCharacteristic == null ) {
                unityHandler.sendDataForUnity(SendType.CONNECTION_FAIL,BluetoothHandler.NOT_FOUND_CHARACTERISTIC);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The notification bytes are decoded with the default charset and forwarded to Unity
            // as SEND_MOBLO_DATA text.
            final String data = new String(characteristic.getValue());
            Log.d(TAG,"onCharacteristicChanged#read data : "+data);

            unityHandler.sendLog("read data : "+data);
            unityHandler.sendDataForUnity(SendType.SEND_MOBLO_DATA,data);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG,"onDescriptorWrite status : "+status);
            // CONNECTION_SUCCESS is sent only once the notification-enable descriptor write
            // succeeds, so Unity hears success only when reads can arrive. A failed status sends
            // nothing.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG,"onDescriptorWrite GATT Descriptor successfully.");
                unityHandler.sendDataForUnity(SendType.CONNECTION_SUCCESS,"");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG,"onCharacteristicWrite#characteristic : "+characteristic.getStringValue(0));
            // Matching is by UUID, and the two checks are independent, so each write reports only
            // its own result type: "true" when the device accepted it, else "false".
            if(nameChangeCharacteristic != null && characteristic.getUuid().equals(nameChangeCharacteristic.getUuid())) {
                unityHandler.sendDataForUnity(SendType.RESULT_CHANGE_BOARD_NAME,String.valueOf(status == BluetoothGatt.GATT_SUCCESS));
            }
            if(writeCharacteristic != null && characteristic.getUuid().equals(writeCharacteristic.getUuid())) {
                unityHandler.sendDataForUnity(SendType.RESULT_SEND_COMMAND,String.valueOf(status == BluetoothGatt.GATT_SUCCESS));
            }
        }

        private void generatorServiceAndCharacteristic(BluetoothGatt gatt, BluetoothGattService service){

            if(service == null || service.getUuid() == null){
                return;
            }

            // UUIDs are compared as strings, ignoring case, against the BleUUID constants.
            if(service.getUuid().toString().equalsIgnoreCase(BleUUID.SERVICE_GENERIC)){
                //보드 이름 변경에 필요한 service, characteristic
                Log.d(TAG,"onServicesDiscovered#found name change characteristic");
                nameChangeCharacteristic = service.getCharacteristic(UUID.fromString(BleUUID.CHAR_DEVICE_NAME));
            }

            if(service.getUuid().toString().equalsIgnoreCase(BleUUID.SERIAL_SERVICE)) {

                readCharacteristic = service.getCharacteristic(UUID.fromString(BleUUID.READ_DATA));
                // Returning here leaves readDescriptor and writeCharacteristic unset, and the
                // check after discovery then reports NOT_FOUND_CHARACTERISTIC.
                if(readCharacteristic == null) {
                    return;
                }
                // Notifications are enabled locally first, and then the configuration descriptor
                // is written to the device. The device sends notifications only after both steps.
                gatt.setCharacteristicNotification(readCharacteristic, true);

                readDescriptor = readCharacteristic.getDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIGURATION));
                if(readDescriptor == null) {
                    return;
                }
                readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The result of this write arrives in onDescriptorWrite, which is where connection
                // success is reported.
                gatt.writeDescriptor(readDescriptor);

                writeCharacteristic = service.getCharacteristic(UUID.fromString(BleUUID.WRITE_DATA));
            }
        }
    };

    /**
     * Handed out by onBind, so a client in the same process can get the service instance.
     */
    class GattServiceBinder extends Binder{
        BluetoothLeService getService(){
            return BluetoothLeService.this;
        }
    }
}
