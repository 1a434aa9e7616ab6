/*
 * Activity callbacks for location permission, location state and Activity access.
 */
package com.dorritra.plugin;

import android.app.Activity;

public interface UnityView {

    boolean permissionEnable();
    Activity getActivity();
    boolean checkGspState();
}
