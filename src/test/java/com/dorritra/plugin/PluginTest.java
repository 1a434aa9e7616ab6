/*
 * Drives the plugin through whole scenarios and checks what the plugin sends back to Unity, plus
 * what Robolectric recorded along the way. Each test builds its own activity with launch(), then
 * reaches the plugin through plugin() and plays the phone's and the board's part with the helpers
 * of UnityHostExample. Results are read three ways: the last message logged for Unity, the LE scan
 * callbacks still registered with the adapter shadow, and the dialogs, toasts, started intents and
 * service bindings the shadows kept. findAndConnect and connect bundle the steps up to a pending
 * or an accepted GATT, so a test can stop at either point.
 */
package com.dorritra.plugin;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.dorritra.plugin.bluetooth.uuid.BleUUID;
import com.dorritra.plugin.unity.UnityCallPlugin;
import com.dorritra.stub.BleBoard;
import com.dorritra.stub.UserIdApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.dorritra.plugin.UnityHostExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests what the plug-in does for Unity, through the activity and its plugin as UnityHostExample
 * joins them; results are read from what reaches Unity and from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The application of the current Robolectric environment; permissions and bindings set on its
     * shadow hold for every activity the test builds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One board per test instance; its address is what advertise() reports, and its services are
     * what accept() adds to the latest gatt.
     */
    private final BleBoard board = new BleBoard("MOBLO-A1", "00:11:22:AA:BB:CC");

    /**
     * Looks through every message so far, not only the last, for an exact match with the prefix
     * added; e.g. received("SendLog: x") looks for "BluetoothReceiver.SendLog: x".
     */
    private static boolean received(String message) {
        return unity().contains("BluetoothReceiver." + message);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has reached Unity yet, so call it only after
     * the plugin has answered.
     */
    private static String last() {
        List<String> messages = unity();
        return messages.get(messages.size() - 1);
    }

    /**
     * A scan counts as running while the adapter shadow holds at least one LE scan callback.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private void setLocation(boolean on) {
        // Only the GPS provider is toggled, the same one launch() turns on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Finds the board and asks to connect to it. */
    private void findAndConnect() throws Exception {
        // The advertisement must arrive while the scan runs. connectDeviceByAddress looks the
        // address up among the found devices, and without it the attempt fails with EMPTY_ADDRESS.
        plugin().startDiscovery();
        advertise(board);
        plugin().connectDeviceByAddress(board.address);
    }

    /** Connects to the board, which offers its whole GATT table. */
    private BluetoothGatt connect() throws Exception {
        findAndConnect();
        // Both services are needed for success; leaving serial out gives NOT_FOUND_CHARACTERISTIC.
        return accept(board, board.genericAccess, board.serial);
    }

    @Test
    public void startUpCreatesThePluginOrShowsAnErrorThatClosesTheActivity() throws Exception {
        launch();
        assertNotNull(plugin());

        // With BLE reported missing, the activity shows a non-cancelable dialog instead of
        // creating the plugin, and the dialog's button finishes the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<UnityPlayerNativeActivity> noBle = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("블루투스 4.0(BLE)을 지원하지 않는 기기입니다.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(plugin());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so anything the click posted has run before isFinishing is
        // checked.
        idle();
        assertTrue(noBle.get().isFinishing());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The BLE feature is switched back on first so this second error path is reached; an
        // unsupported adapter gives its own message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        assertEquals("블루투스 서비스를 찾을 수 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gpsStateStopsTheScanAndAsksForLocationWhenOff() throws Exception {
        ActivityController<UnityPlayerNativeActivity> activity = launch();
        // A scan is started first to show that getGpsState stops it even when location is on.
        plugin().startDiscovery();
        plugin().getGpsState();
        assertFalse(scanning());
        assertEquals("BluetoothReceiver.GpsStateResult: ON", last());

        setLocation(false);
        plugin().getGpsState();
        assertEquals("BluetoothReceiver.GpsStateResult: OFF", last());
        // The positive button of the location dialog starts the location source settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity.get()).getNextStartedActivity().getAction());
        setLocation(true);
        // Pausing and resuming with location now on makes the activity ask Unity to scan again,
        // with empty data.
        activity.pause().resume();
        assertEquals("BluetoothReceiver.RequestScanDiscovery: ", last());

        setLocation(false);
        plugin().getGpsState();
        // The negative button finishes the activity instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void discoveryReportsEachDeviceOncePerScan() throws Exception {
        launch();
        plugin().startDiscovery();
        // startDiscovery leaves the adapter enabled before any advertisement arrives.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        advertise(board);
        // A second advertisement of the same device during one scan is not reported again.
        advertise(board);
        // A device without a name is still reported, with "name":null in its JSON.
        advertise(new BleBoard(null, "00:11:22:AA:BB:DD"));
        // A new startDiscovery forgets the devices found so far, so the first board appears a
        // second time.
        plugin().startDiscovery();
        advertise(board);

        List<String> found = new ArrayList<>();
        // Only FoundDevice messages are kept, in the order they arrived; any other messages are
        // skipped.
        for (String message : unity()) if (message.startsWith("BluetoothReceiver.FoundDevice")) found.add(message);
        String json = "BluetoothReceiver.FoundDevice: {\"name\":\"MOBLO-A1\",\"address\":\"00:11:22:AA:BB:CC\"}";
        assertEquals(Arrays.asList(json, "BluetoothReceiver.FoundDevice: {\"name\":null,\"address\":\"00:11:22:AA:BB:DD\"}", json), found);
    }

    @Test
    public void discoveryWaitsForTheLocationPermission() throws Exception {
        ActivityController<UnityPlayerNativeActivity> activity = launch();
        // With both location permissions denied, startDiscovery requests them, fine then coarse,
        // and does not scan.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        plugin().startDiscovery();
        assertFalse(scanning());
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // The result callback is invoked directly with the recorded request code; with both
        // permissions granted the scan starts.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {granted, granted});
        assertTrue(scanning());

        // With both permissions denied, the activity shows a toast and finishes.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {denied, denied});
        assertEquals("블루투스 탐색을 위해 위치 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.get().isFinishing());
    }

    /** A radio that is still turning on when enable() returns, as a phone's is. */
    @Implements(BluetoothAdapter.class)
    public static class TurningOnAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            return true;
        }
    }

    @Test
    @Config(shadows = TurningOnAdapter.class)
    public void discoveryWithBluetoothOffScansOnceItIsOn() throws Exception {
        launch();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        plugin().startDiscovery();
        // The scan starts only once the ACTION_STATE_CHANGED broadcast carrying STATE_ON is
        // delivered; idle() runs that delivery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(scanning());
    }

    @Test
    public void cancelDiscoveryStopsTheScan() throws Exception {
        launch();
        plugin().startDiscovery();
        // Stopping unregisters the plugin's scan callback, so none is left on the shadow.
        plugin().cancelDiscovery();
        assertFalse(scanning());
    }

    @Test
    public void connectingToAFoundBoardSucceeds() throws Exception {
        launch();
        connect();
        // ConnectionSuccess, with empty data, is the last message once both services are offered.
        assertEquals("BluetoothReceiver.ConnectionSuccess: ", last());
    }

    @Test
    public void connectingFailsWithItsReasonAndALostLinkIsReported() throws Exception {
        launch();
        // Without a prior scan the address is unknown to the plugin, which answers EMPTY_ADDRESS.
        plugin().connectDeviceByAddress(board.address);
        assertEquals("BluetoothReceiver.ConnectionFail: EMPTY_ADDRESS", last());

        findAndConnect();
        // Only Generic Access is offered, so the serial characteristics are not found.
        BluetoothGatt gatt = accept(board, board.genericAccess);
        assertEquals("BluetoothReceiver.ConnectionFail: NOT_FOUND_CHARACTERISTIC", last());

        // A later disconnect on that same gatt is reported as ConnectionLost.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("BluetoothReceiver.ConnectionLost: ", last());

        // No new scan is needed, because the board is still among the found devices. A disconnect
        // before any connected state is reported as FAIL_CONNECT_BLE_GATT, not ConnectionLost.
        plugin().connectDeviceByAddress(board.address);
        gatt = latestGatt(board);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("BluetoothReceiver.ConnectionFail: FAIL_CONNECT_BLE_GATT", last());
    }

    @Test
    public void aFailedAttemptIsRetriedOnceOnTheSameGatt() throws Exception {
        launch();
        findAndConnect();
        BluetoothGatt gatt = latestGatt(board);
        // The services are added before the failure so that the retry on this gatt can discover
        // them.
        shadowOf(gatt).addDiscoverableService(board.genericAccess);
        shadowOf(gatt).addDiscoverableService(board.serial);
        // Status 133 with STATE_DISCONNECTED makes the plugin log a reconnect and try again; the
        // retry ends in ConnectionSuccess.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(received("SendLog: connect error, reconnect start"));
        assertEquals("BluetoothReceiver.ConnectionSuccess: ", last());

        // Out of range, every attempt on the next gatt fails.
        plugin().connectDeviceByAddress(board.address);
        gatt = latestGatt(board);
        final BluetoothGattCallback service = shadowOf(gatt).getGattCallback();
        // The replacement callback forwards every state change to the plugin's callback as another
        // 133 disconnect, so the retry fails too.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                service.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        // After the one retry also fails, the plugin reports FAIL_CONNECT_BLE_GATT and closes the
        // gatt.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("BluetoothReceiver.ConnectionFail: FAIL_CONNECT_BLE_GATT", last());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void boardNotificationReachesUnity() throws Exception {
        launch();
        BluetoothGatt gatt = connect();
        // The notified text reaches Unity unchanged, as SendMobloData.
        board.sendLine(gatt, shadowOf(gatt).getGattCallback(), "T,25,H,40");
        assertEquals("BluetoothReceiver.SendMobloData: T,25,H,40", last());
    }

    @Test
    public void sendCommandWritesTheBytesWhenConnected() throws Exception {
        launch();
        // Before any connection, sendCommand only logs.
        plugin().sendCommand("1,-2,127");
        assertEquals("BluetoothReceiver.SendLog: No connect device", last());

        BluetoothGatt gatt = connect();
        // The string is split at the commas, one signed byte per number; e.g. "1,-2,127" is
        // written as the bytes 1, -2 and 127.
        plugin().sendCommand("1,-2,127");
        assertArrayEquals(new byte[] {1, -2, 127}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("BluetoothReceiver.ResultSendCommand: true", last());

        // When the write is refused, Unity is told false.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        plugin().sendCommand(new byte[] {5});
        assertEquals("BluetoothReceiver.ResultSendCommand: false", last());

        // Connecting again drops the binding; until the new one is up there is no connection.
        plugin().connectDeviceByAddress(board.address);
        plugin().sendCommand("1,-2,127");
        assertEquals("BluetoothReceiver.SendLog: No connect device", last());
    }

    @Test
    public void changeBoardNameWritesTheDeviceName() throws Exception {
        launch();
        BluetoothGatt gatt = connect();
        plugin().changeBoardName("MOBLO-B2");
        // The write lands in the board's own characteristic object, so the new name is read back
        // from there.
        BluetoothGattCharacteristic deviceName = board.genericAccess.getCharacteristic(UUID.fromString(BleUUID.CHAR_DEVICE_NAME));
        assertEquals("MOBLO-B2", deviceName.getStringValue(0));
        // true arrives before any write callback, so it reflects the write being issued.
        assertEquals("BluetoothReceiver.ResultChangeBoardName: true", last());

        // The board rejects the write.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, deviceName, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertEquals("BluetoothReceiver.ResultChangeBoardName: false", last());
    }

    @Test
    public void disconnectReleasesTheServiceAndClosesTheGatt() throws Exception {
        launch();
        BluetoothGatt gatt = connect();
        // Both checks come after idle(), so any unbinding the plugin posted has run.
        plugin().disconnectDevice();
        idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());

        // A second disconnect finds no connection and only logs.
        plugin().disconnectDevice();
        assertEquals("BluetoothReceiver.SendLog: No connect device", last());
    }

    @Test
    public void userIdComesFromTheSignedInApp() throws Exception {
        UserIdApp userIdApp = new UserIdApp();
        // The stub app answers with the id signed in here. The plugin relays the id to Unity and
        // leaves no binding behind.
        userIdApp.signIn("user-2048");
        install(userIdApp);
        launch();
        plugin().getAppUserId(USER_APP_PACKAGE, USER_APP_ACTION);
        assertEquals("BluetoothReceiver.ResultUserId: user-2048", last());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void userIdWithNobodySignedInOrNoAppToAnswer() throws Exception {
        install(new UserIdApp());
        launch();
        plugin().getAppUserId(USER_APP_PACKAGE, USER_APP_ACTION);
        assertEquals("BluetoothReceiver.ResultUserId: USER_NOT_LOGIN", last());

        // An action declared unbindable makes the binding fail, which the plugin reports as
        // NOT_INSTALL_APP.
        shadowOf(app).declareActionUnbindable("com.dorritra.missing.USER_ID");
        plugin().getAppUserId("com.dorritra.missing", "com.dorritra.missing.USER_ID");
        assertEquals("BluetoothReceiver.ResultUserId: NOT_INSTALL_APP", last());
    }

    @Test
    public void destroyingTheActivityReleasesTheBindingsAndForgetsTheDevices() throws Exception {
        ActivityController<UnityPlayerNativeActivity> activity = launch();
        // The plugin is kept in a local first so it can still be called after the activity is
        // destroyed.
        UnityCallPlugin plugin = plugin();
        BluetoothGatt gatt = connect();
        activity.destroy();
        idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(scanning());

        // The found devices are forgotten on destroy, so connecting again gives EMPTY_ADDRESS as
        // if nothing had been scanned.
        plugin.connectDeviceByAddress(board.address);
        assertEquals("BluetoothReceiver.ConnectionFail: EMPTY_ADDRESS", last());
    }
}
