/*
 * Lists the kinds of message the plugin reports to Unity; UnityHandler maps each one except
 * SEND_LOG to a receiver method.
 */
package com.dorritra.plugin.unity;

public enum SendType {
    SEND_LOG,
    FOUND_DEVICE,
    CONNECTION_SUCCESS,
    CONNECTION_FAIL,
    CONNECTION_LOST,
    SEND_MOBLO_DATA,
    RESULT_SEND_COMMAND,
    RESULT_USER_ID,
    GPS_STATE_RESULT,
    REQUEST_SCAN_DISCOVERY,
    RESULT_CHANGE_BOARD_NAME
}
