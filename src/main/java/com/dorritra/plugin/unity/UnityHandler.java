/*
 * Forwards plugin events to Unity by calling UnitySendMessage on the scene object named
 * BluetoothReceiver. The receiving method is chosen from the SendType. One lazily created instance
 * is shared by every caller of getInstance.
 */
package com.dorritra.plugin.unity;

import com.unity3d.player.UnityPlayer;

public class UnityHandler {
    private static final String GAME_OBJECT_NAME = "BluetoothReceiver";

    private static UnityHandler instance;

    public static UnityHandler getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from each creating an instance.
        if(instance == null) {
            synchronized (UnityHandler.class) {
                if(instance == null) {
                    instance = new UnityHandler();
                }
            }
        }
        return instance;
    }

    private UnityHandler() {
    }

    /**
     * A null type throws NullPointerException at the switch. SEND_LOG matches no case and sends
     * nothing, because logs go through sendLog instead.
     */
    public void sendDataForUnity(final SendType type, final String data) {
        switch (type) {
            // For this type, CONNECTION_SUCCESS and CONNECTION_LOST, the data argument is ignored
            // and an empty string is sent, since UnitySendMessage always takes a string.
            case REQUEST_SCAN_DISCOVERY:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "RequestScanDiscovery", "");
                break;
            case GPS_STATE_RESULT:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GpsStateResult", data);
                break;
            case FOUND_DEVICE:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "FoundDevice", data);
                break;
            case CONNECTION_FAIL:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "ConnectionFail", data);
                break;
            case CONNECTION_SUCCESS:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "ConnectionSuccess", "");
                break;
            case CONNECTION_LOST:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "ConnectionLost", "");
                break;
            case SEND_MOBLO_DATA:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "SendMobloData", data);
                break;
            case RESULT_SEND_COMMAND:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "ResultSendCommand", data);
                break;
            case RESULT_CHANGE_BOARD_NAME:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "ResultChangeBoardName", data);
                break;
            case RESULT_USER_ID:
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "ResultUserId", data);
                break;
        }
    }

    /**
     * Each call is a separate message to the SendLog method, so plugin log lines show up on the
     * Unity side as well.
     */
    public void sendLog(String log) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "SendLog", log);
    }
}
