// Stand-in for the other app that answers getAppUserId, a sign-in service that is not rebuilt:
// its Messenger answers REQUEST_USER_ID with the signed-in user's id, or USER_NOT_LOGIN.
package com.dorritra.stub;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class UserIdApp extends Handler {
    /** The codes of UserIdHandler.REQUEST_USER_ID and SendUserDataHandler.SEND_USER_ID. */
    private static final int REQUEST_USER_ID = 1329900410, SEND_USER_ID = 916374005;

    private String signedInUserId;

    public UserIdApp() {
        super(Looper.getMainLooper());
    }

    public void signIn(String userId) {
        signedInUserId = userId;
    }

    /** What the app's service returns from onBind. */
    public IBinder binder() {
        return new Messenger(this).getBinder();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != REQUEST_USER_ID) return;
        Message reply = Message.obtain(null, SEND_USER_ID);
        Bundle data = new Bundle();
        data.putString("USER_ID", signedInUserId == null ? "USER_NOT_LOGIN" : signedInUserId);
        reply.setData(data);
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            Log.e("UserIdApp", "reply failed", e);
        }
    }
}
