// Stand-in for Unity's UnityPlayerActivity, which the Unity engine ships: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's UnityPlayerActivity creates the player view and forwards lifecycle events to
 * it.
 */
public class UnityPlayerActivity extends Activity {
}
