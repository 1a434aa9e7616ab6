/*
 * Binds to another app's service to ask it for a user id. startService binds, and the connection
 * callback sends a REQUEST_USER_ID message whose replyTo routes the answer to SendUserDataHandler,
 * which reports to Unity and calls close. isBindService records whether a binding is held, so
 * close unbinds at most once per binding. A failed bind reports NOT_INSTALL_APP to Unity instead.
 */
package com.dorritra.plugin.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dorritra.plugin.unity.SendType;
import com.dorritra.plugin.unity.UnityHandler;

public class UserIdHandler {
    private static final String TAG = UserIdHandler.class.getSimpleName();

    private static final String NOT_INSTALL_APP = "NOT_INSTALL_APP";
    private static final int REQUEST_USER_ID = 1329900410;

    private final Context context;
    private final UnityHandler unityHandler = UnityHandler.getInstance();

    /**
     * Set from bindService's result and by onServiceConnected; cleared by close and
     * onServiceDisconnected.
     */
    private boolean isBindService;

    public UserIdHandler(Context context) {
        this.context = context;
    }

    public void startService(Intent intent) {
        // Any earlier binding is released first, so a repeated request starts from a fresh
        // connection.
        if (isBindService) {
            close();
        }
        boolean isAppInstall = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        isBindService = isAppInstall;
        // bindService returns false, for example when no installed app offers the action, and
        // Unity then receives NOT_INSTALL_APP in place of an id.
        if (!isAppInstall) {
            Log.e(TAG, "getAppUserId#action " + intent.getAction() + " not found");
            unityHandler.sendDataForUnity(SendType.RESULT_USER_ID, NOT_INSTALL_APP);
            context.unbindService(serviceConnection);
        }
    }

    public void close() {
        if (isBindService) {
            context.unbindService(serviceConnection);
            isBindService = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Marked bound again here when the service comes back after onServiceDisconnected.
            isBindService = true;
            final Messenger serviceMessenger = new Messenger(service);
            Log.d(TAG, "user id service handler connection");
            unityHandler.sendLog("user id service handler connection");
            try {
                // The reply handler holds this UserIdHandler so it can close the binding once the
                // id arrives.
                Message msg = Message.obtain(null, REQUEST_USER_ID);
                msg.replyTo = new Messenger(new SendUserDataHandler(UserIdHandler.this));
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "user id service handler not connection");
            // Android calls this when the service's process dies, so no reply will come over the
            // lost connection.
            isBindService = false;
        }
    };
}
