/*
 * Hosts the Unity player and, on create, checks in turn for the Bluetooth LE feature, the
 * Bluetooth service and an adapter. If any check fails, it shows a dialog whose OK button finishes
 * the activity, and no plugin is built. If all pass, it builds a UnityCallPlugin around the
 * adapter and closes it in onDestroy. As the UnityView, it asks for both location permissions on
 * API 23 and up, and the permission result either starts discovery or finishes the activity.
 * checkGspState requires the GPS or the network location provider; when both are off, a dialog
 * sends the user to location settings, and onResume checks again on return.
 */
package com.dorritra.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.dorritra.plugin.unity.SendType;
import com.dorritra.plugin.unity.UnityCallPlugin;
import com.dorritra.plugin.unity.UnityHandler;
import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerNativeActivity extends UnityPlayerActivity implements UnityView {
    private static final String TAG = UnityPlayerNativeActivity.class.getSimpleName();
    /**
     * Request code shared by requestPermissions in permissionEnable and the switch in
     * onRequestPermissionsResult, which tells this request's result apart from others.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1001;

    private final UnityHandler unityHandler = UnityHandler.getInstance();
    private UnityCallPlugin plugin;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True only from the moment the user taps OK in the GPS dialog until the next checkGspState
     * that finds a provider on; it makes onResume check again and triggers the rescan request.
     */
    private boolean isGpsSet;

    /**
     * Static handle to the live activity, cleared in onDestroy only while it still refers to that
     * same activity.
     */
    public static UnityPlayerNativeActivity instance;

    public static UnityPlayerNativeActivity instance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so instance() already returns this activity while the
        // superclass sets up.
        instance = this;
        super.onCreate(savedInstanceState);

        // On failure the plugin stays null, which is why onDestroy checks it before closing.
        if (!checkSupportBluetooth()) return;

        plugin = new UnityCallPlugin(this, bluetoothAdapter);
    }

    /**
     * Stores the adapter in the field only when all three checks pass; each failure shows its own
     * message and returns false.
     */
    private boolean checkSupportBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showErrorMessageDialog("not_support_bluetooth_4");
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            showErrorMessageDialog("not_found_bluetooth_service");
            return false;
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if(adapter == null) {
            showErrorMessageDialog("not_found_bluetooth_service");
            return false;
        }
        bluetoothAdapter = adapter;
        return true;
    }

    /**
     * Takes a string resource name, not an ID, and looks it up at runtime with getIdentifier; the
     * dialog can't be cancelled, so its only way out is OK, which finishes the activity.
     */
    private void showErrorMessageDialog(String stringResId) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getIdentifier(stringResId, "string", getPackageName()))
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setCancelable(false)
                .create()
                .show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Checks again only after the user was sent to location settings from the GPS dialog.
        if (isGpsSet) checkGspState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (plugin != null) {
            plugin.close();
        }
        // Guard keeps a newer activity that has already set instance from being cleared by an
        // older one's destroy.
        if (instance == this) instance = null;
    }

    /**
     * Returns true when either provider is on; for example, GPS off and network on gives true.
     * When the check follows a trip to settings, it asks Unity for a new scan with an empty
     * payload and then clears the flag.
     */
    @Override
    public boolean checkGspState() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGpsOn;
        boolean isNetworkGpsOn;

        isGpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkGpsOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.d(TAG, "checkGspState#isGpsOn : " + isGpsOn + ", isNetworkGpsOn : " + isNetworkGpsOn);
        unityHandler.sendLog("checkGspState#isGpsOn : " + isGpsOn + ", isNetworkGpsOn : " + isNetworkGpsOn);
        // Both providers off: the dialog is shown, false is returned and isGpsSet is left as it
        // was.
        if (!isGpsOn && !isNetworkGpsOn) {

            showGpsSettingDialog();
            return false;
        }

        if(isGpsSet) {
            unityHandler.sendDataForUnity(SendType.REQUEST_SCAN_DISCOVERY, "");
        }
        isGpsSet = false;
        return true;
    }

    private void showGpsSettingDialog() {
        // Posted to the UI thread, so the dialog can be built no matter which thread calls
        // checkGspState.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(UnityPlayerNativeActivity.this)
                        .setMessage("블루투스 탐색을 위해 GPS 설정을 ON으로 해야합니다.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Set before the settings screen opens, so the onResume that
                                // follows the return runs the check again.
                                isGpsSet = true;
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel ends the activity instead of scanning without location.
                        finish();
                    }
                }).show();
            }
        });
    }

    @Override
    public boolean permissionEnable() {
        Log.d(TAG, "permissionEnable");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "permissionEnable#device version M over");

            boolean isFineLocationGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean isCoarseLocationGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "permissionEnable#premission status isFineLocationGranted : " +isFineLocationGranted +", isCoarseLocationGranted :" + isCoarseLocationGranted);

            if(!isFineLocationGranted || !isCoarseLocationGranted) {
                Log.d(TAG,"permissionEnable#send requestPermissions");
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult#requestCode : " + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION : {
                // Only the first result is read, which is fine location, the first entry in the
                // request. An empty array, as when the request is interrupted, counts as a denial,
                // which shows a toast and finishes.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    plugin.startDiscovery();
                } else {
                    Toast.makeText(this, getResources().getIdentifier("need_location_permission", "string", getPackageName()), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
