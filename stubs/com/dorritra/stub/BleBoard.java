// Stand-in for the BLE board, a device that is not rebuilt: its name, address and GATT table as
// the plug-in looks for them (the UUIDs of BleUUID). Robolectric's shadows do the radio's work.
package com.dorritra.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dorritra.plugin.bluetooth.uuid.BleUUID;

import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.*;

public class BleBoard {
    public final String name;
    public final String address;
    /** Generic Access with the writable Device Name. */
    public final BluetoothGattService genericAccess = service(BleUUID.SERVICE_GENERIC);
    /** The serial service: the write characteristic and the notify one with its client configuration. */
    public final BluetoothGattService serial = service(BleUUID.SERIAL_SERVICE);
    private final BluetoothGattCharacteristic readData =
            new BluetoothGattCharacteristic(UUID.fromString(BleUUID.READ_DATA), PROPERTY_NOTIFY, PERMISSION_READ);

    public BleBoard(String name, String address) {
        this.name = name;
        this.address = address;
        genericAccess.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUUID.CHAR_DEVICE_NAME),
                PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE));
        serial.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUUID.WRITE_DATA),
                PROPERTY_WRITE, PERMISSION_WRITE));
        readData.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIGURATION),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        serial.addCharacteristic(readData);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** Sends one line of text as a notification, handed to the gatt callback as the BLE stack does. */
    public void sendLine(BluetoothGatt gatt, BluetoothGattCallback callback, String text) {
        readData.setValue(text);
        callback.onCharacteristicChanged(gatt, readData);
    }
}
