/*
 * Launches the activity with Bluetooth off and checks the whole startup: the page URL, JavaScript,
 * both bridge objects, then three permission requests granted one after another and finally the
 * enable-Bluetooth request. Each grant is answered through Robolectric's permission activity,
 * which drives onRequestPermissionsResult and so the next request.
 */
package com.example.facturamax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePageHandsTheBridgesAndSwitchesBluetoothOnAfterEachPermission() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off so that the enable request at the end is expected.
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(MainActivity.PAGE_URL, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(page.getJavascriptInterface("AndroidBridge") instanceof SocketIOManager);
        turnOnBT bluetooth = (turnOnBT) page.getJavascriptInterface("AndroidPrinter");

        ShadowActivity shadow = shadowOf(activity);
        String[][] requests = {
                {Manifest.permission.BLUETOOTH},
                {Manifest.permission.BLUETOOTH_ADMIN},
                {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA}};
        for (String[] names : requests) {
            // PERMISSIONS_BT stays 0 while any group is still pending and becomes 1 only after the
            // third group is granted.
            assertEquals(0, bluetooth.PERMISSIONS_BT);
            assertArrayEquals(names, shadow.getLastRequestedPermission().requestedPermissions);
            // requestPermissions starts the system permission screen for a result, and answering
            // that intent with the names and results extras is what reaches
            // onRequestPermissionsResult.
            Intent request = shadow.getNextStartedActivityForResult().intent;
            // Granting at the application level as well makes later permission checks see these
            // names as held.
            shadowOf(activity.getApplication()).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        assertEquals(1, bluetooth.PERMISSIONS_BT);

        Intent enable = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(0, bluetooth.STATUS_BT);
        // The adapter is switched on before the result is delivered, because onActivityResult
        // reads the adapter state through estatusBluetooth and passes on neither the result code
        // nor the null data.
        shadowOf(adapter).setEnabled(true);
        shadow.receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(1, bluetooth.STATUS_BT);
    }
}
