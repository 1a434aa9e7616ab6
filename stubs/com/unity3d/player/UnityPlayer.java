// Stand-in for Unity's UnityPlayer: each message that Unity would receive is written to the
// Android log under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // This stub only writes the message to the log; Unity's UnityPlayer delivers it to the
        // named method of the named GameObject.
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
