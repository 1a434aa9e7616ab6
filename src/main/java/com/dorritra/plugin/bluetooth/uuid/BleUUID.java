/*
 * Holds the BLE UUID strings the plugin uses: the standard Generic Access service and Device Name
 * characteristic, a custom service with its write and read characteristics, and the notification
 * descriptor.
 */
package com.dorritra.plugin.bluetooth.uuid;

public interface BleUUID {
    String
            SERVICE_GENERIC = "00001800-0000-1000-8000-00805f9b34fb",
            CHAR_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";

    String
            SERIAL_SERVICE = "c37f1000-7947-11e5-8bcf-feff819cdc9f",
            WRITE_DATA = "c37f1001-7947-11e5-8bcf-feff819cdc9f",
            READ_DATA = "c37f1002-7947-11e5-8bcf-feff819cdc9f";

    // Do not modify this UUID.
    String
            CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";
}
