/*
 * Receives the reply from the user id service, passes the id to Unity and then releases the
 * binding through UserIdHandler. It is built with the no-argument Handler constructor, so messages
 * run on the looper of the thread that creates it.
 */
package com.dorritra.plugin.user;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorritra.plugin.unity.SendType;
import com.dorritra.plugin.unity.UnityHandler;

class SendUserDataHandler extends Handler {
    private static final String TAG = SendUserDataHandler.class.getSimpleName();

    private static final String
            USER_NOT_LOGIN = "USER_NOT_LOGIN",
            USER_ID = "USER_ID";
    /**
     * Code the reply must carry in what; any other code falls through to Handler's default
     * handling.
     */
    private static final int SEND_USER_ID = 916374005;

    private final UserIdHandler userIdHandler;
    private final UnityHandler unityHandler = UnityHandler.getInstance();

    SendUserDataHandler(UserIdHandler userIdHandler) {
        this.userIdHandler = userIdHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d(TAG, "handleMessage#msg : " + msg);
        switch (msg.what) {
            case SEND_USER_ID:
                String userId = msg.getData().getString(USER_ID);
                // Null, empty or USER_NOT_LOGIN only changes the log text. The raw value, which
                // may be null, is still forwarded to Unity.
                if (TextUtils.isEmpty(userId) || userId.equals(USER_NOT_LOGIN)) {
                    Log.e(TAG, "handleMessage#User is not Login");
                    unityHandler.sendLog("handleMessage#User is not Login");
                } else {
                    Log.d(TAG, "handleMessage#msg.getData : " + userId) ;
                    unityHandler.sendLog("handleMessage#msg.getData : " + userId);
                }
                unityHandler.sendDataForUnity(SendType.RESULT_USER_ID, userId);
                // Unbinding after the first reply means each startService request yields a single
                // answer.
                userIdHandler.close();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
