/*
 * Hosts one web page in a WebView and gives its scripts two native objects: a SocketIOManager as
 * AndroidBridge and a turnOnBT as AndroidPrinter. Startup then begins turnOnBT's permission and
 * enable sequence. Permission and activity results are routed back into turnOnBT, so each granted
 * step triggers the next one. onDestroy releases the socket and Bluetooth before the activity
 * goes.
 */
package com.example.facturamax;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    // The page's real address is not in the code; this placeholder stands for it.
    static final String PAGE_URL = "https://page.example/";

    private SocketIOManager socketIOManager;
    private turnOnBT bluetooth;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        socketIOManager = new SocketIOManager(this, webView);
        bluetooth = new turnOnBT(this);
        // Both interfaces are registered before loadUrl because a WebView exposes added objects
        // only to pages loaded after the call.
        webView.addJavascriptInterface(socketIOManager, "AndroidBridge");
        webView.addJavascriptInterface(bluetooth, "AndroidPrinter");
        webView.loadUrl(PAGE_URL);

        bluetooth.checkBluetoothPermissions();
        bluetooth.turnOn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, so the sequence stops without
        // making a new request.
        if (grantResults.length == 0) return;
        for (int result : grantResults) {
            // One denied permission ends the chain, and nothing asks again until onCreate runs
            // anew.
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // Ask for the next permission, then switch Bluetooth on once all are granted
        bluetooth.checkBluetoothPermissions();
        bluetooth.turnOn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The only request sent for a result is turnOnBT's enable-Bluetooth request
        bluetooth.estatusBluetooth();
    }

    @Override
    protected void onDestroy() {
        socketIOManager.disconnect();
        bluetooth.destroy();
        super.onDestroy();
    }
}
