/*
 * Sets up the phone, the board and the other app through Robolectric's shadows so that
 * UnityPlayerNativeActivity and its plugin run as on a device. launch() builds the activity on a
 * phone where everything is allowed, and plugin() then reaches the plugin the activity created.
 * The board's side is played by registering its device, feeding its advertisement to the running
 * scans and accepting the plugin's latest gatt. What the plugin sent back is read from the log the
 * UnityPlayer stub writes. Each read drains the main looper first, so posted work has run. The
 * single test replays a game's call order and prints the new messages after each step.
 */
package com.dorritra.plugin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dorritra.plugin.unity.UnityCallPlugin;
import com.dorritra.stub.BleBoard;
import com.dorritra.stub.UserIdApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part: Android (Robolectric) launches UnityPlayerNativeActivity, and Unity calls
 * the plugin in a game's order. Every message that reaches Unity is printed.
 * Start: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The package and action that install() registers the stub service under; getAppUserId must be
     * given both for the binding to resolve.
     */
    static final String USER_APP_PACKAGE = "com.dorritra.userapp";
    static final String USER_APP_ACTION = "com.dorritra.userapp.USER_ID";

    /**
     * The index into the message list where print() starts; only playsAGame calls print().
     */
    private static int printed;

    /** A phone with BLE, location on and the location permission granted launches the activity. */
    static ActivityController<UnityPlayerNativeActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Each setting here is what the plugin needs on the success path; PluginTest turns single
        // ones off afterwards to reach its error paths.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Android calls onServiceDisconnected only when a bound service's process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // setup() runs the activity through create, start and resume, so the plugin exists by the
        // time this returns.
        return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
    }

    /** Unity's AndroidJavaObject reads the private field plugin through JNI; reflection stands in. */
    static UnityCallPlugin plugin() throws Exception {
        Field field = UnityPlayerNativeActivity.class.getDeclaredField("plugin");
        field.setAccessible(true);
        // Gives null when the activity did not create a plugin, as when BLE is missing.
        return (UnityCallPlugin) field.get(UnityPlayerNativeActivity.instance());
    }

    /** The other app's service, bound for the package and action that getAppUserId is given. */
    static void install(UserIdApp userIdApp) {
        Intent intent = new Intent(USER_APP_ACTION).setPackage(USER_APP_PACKAGE);
        // Binding an intent with this action and package now yields the stub's binder, so the
        // plugin's messages reach UserIdApp.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(USER_APP_PACKAGE, "UserIdService"), userIdApp.binder());
    }

    /** The board as the radio sees it. */
    static BluetoothDevice device(BleBoard board) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(board.address);
        // The name set on the device's shadow is what a scan reports, null included.
        shadowOf(device).setName(board.name);
        return device;
    }

    /** The board's advertisement reaches every running LE scan. */
    static void advertise(BleBoard board) {
        BluetoothDevice device = device(board);
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The GATT that the plug-in opened last to the board. */
    static BluetoothGatt latestGatt(BleBoard board) {
        // Idles first so work the plugin posted to the main looper has run. Throws if no gatt has
        // been opened to this board yet.
        idle();
        List<BluetoothGatt> gatts = shadowOf(device(board)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The board accepts the latest GATT connection and offers the given services. */
    static BluetoothGatt accept(BleBoard board, BluetoothGattService... table) {
        BluetoothGatt gatt = latestGatt(board);
        // Services are added before the connected callback, so a discovery started from it finds
        // them.
        for (BluetoothGattService service : table) shadowOf(gatt).addDiscoverableService(service);
        // Reporting STATE_CONNECTED with GATT_SUCCESS through the plugin's own callback plays the
        // radio's part; idle() then lets the follow-up work run.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached Unity so far, as "BluetoothReceiver.Method: data". */
    static List<String> unity() {
        // Drains the looper first so messages posted to the main thread are logged before they are
        // read.
        idle();
        List<String> messages = new ArrayList<>();
        // Each entry is the UnityPlayer stub's line, in the form object.method: data.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    private static void print(String call) {
        List<String> messages = unity();
        System.out.println("> " + call);
        // Prints only the messages added since the previous print.
        for (String message : messages.subList(printed, messages.size())) System.out.println("    " + message);
        printed = messages.size();
    }

    @Test
    public void playsAGame() throws Exception {
        BleBoard board = new BleBoard("MOBLO-A1", "00:11:22:AA:BB:CC");
        UserIdApp userIdApp = new UserIdApp();
        userIdApp.signIn("user-2048");
        install(userIdApp);

        ActivityController<UnityPlayerNativeActivity> activity = launch();
        print("launch UnityPlayerNativeActivity");
        UnityCallPlugin plugin = plugin();

        plugin.getGpsState();
        print("getGpsState()");
        plugin.startDiscovery();
        advertise(board);
        // The repeat advertisement adds nothing, since each device is reported once per scan.
        advertise(board);
        print("startDiscovery(), the board advertises twice");
        plugin.cancelDiscovery();
        print("cancelDiscovery()");
        // A fresh scan reports the board again.
        plugin.startDiscovery();
        advertise(board);
        print("startDiscovery(), the board advertises");
        plugin.connectDeviceByAddress(board.address);
        BluetoothGatt gatt = accept(board, board.genericAccess, board.serial);
        print("connectDeviceByAddress(\"" + board.address + "\"), the board accepts");
        board.sendLine(gatt, shadowOf(gatt).getGattCallback(), "T,25,H,40");
        print("the board notifies \"T,25,H,40\"");
        plugin.sendCommand("1,-2,127");
        print("sendCommand(\"1,-2,127\")");
        // The char literals are converted to their byte codes.
        plugin.sendCommand(new byte[] {'L', 'E', 'D'});
        print("sendCommand(byte[] LED)");
        plugin.changeBoardName("MOBLO-B2");
        print("changeBoardName(\"MOBLO-B2\")");
        plugin.disconnectDevice();
        print("disconnectDevice()");
        // Runs after disconnectDevice, so no board is connected while the user id is fetched.
        plugin.getAppUserId(USER_APP_PACKAGE, USER_APP_ACTION);
        print("getAppUserId(\"" + USER_APP_PACKAGE + "\", \"" + USER_APP_ACTION + "\")");
        activity.destroy();
        print("the activity is destroyed");
    }
}
