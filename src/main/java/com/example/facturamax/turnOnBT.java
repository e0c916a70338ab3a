/*
 * Exposes Bluetooth setup and receipt printing to an activity and to WebView JavaScript. The
 * expected order is checkBluetoothPermissions, which sets PERMISSIONS_BT, then turnOn or
 * estatusBluetooth, which fetch the adapter and set STATUS_BT. After that, synchronize lets the
 * user pick a paired printer into selectedPrinter, and printTicket prints to it. The integer flags
 * are shared gates between these steps: each step returns early when the flag from the step before
 * it is still 0. connectToPrinter is separate: it only checks that a bonded device with a given
 * name accepts an RFCOMM connection.
 */
package com.example.facturamax;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class turnOnBT {

    private Activity activity;
    /**
     * Stays null until turnOn or estatusBluetooth runs; startBluetoothDiscovery relies on one of
     * them having run.
     */
    public BluetoothAdapter bluetoothAdapter;
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // SPP UUID

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Set only by the choice made in the synchronize dialog; printTicket prints to it.
     */
    BluetoothConnection selectedPrinter;

    /**
     * Replaced on every synchronize call; the dialog's item index points straight into this array.
     */
    BluetoothConnection[] listOfPrinters;

    private BluetoothDevice printerDevice;

    private BroadcastReceiver receiver;
    private static final int REQUEST_PERMISSION_BT = 2; // Código de solicitud para los permisos
    private static final int REQUEST_PERMISSION_BT_CONNECT = 3; // Código de solicitud para los permisos
    private static ArrayAdapter<String> mArrayAdapter = null;

    /**
     * 1 once a call to checkBluetoothPermissions found everything granted; nothing in this class
     * resets it.
     */
    public int PERMISSIONS_BT = 0;

    /**
     * 1 when the adapter was enabled at the last turnOn or estatusBluetooth check; synchronize
     * refuses to run while it is 0.
     */
    public int STATUS_BT = 0;

    /**
     * Set to 1 when the user picks a printer in the dialog.
     */
    public int PRINTER_SYNC = 0;

    public turnOnBT(Activity activity) {
        this.activity = activity;
    }


    // Constantes para identificar los permisos

    public static final int PERMISSION_BLUETOOTH = 1;

    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;

    /**
     * Also used as the request code for the camera-only request on versions before Android 12.
     */
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;

    public static final int PERMISSION_BLUETOOTH_SCAN = 4;

    protected void turnOn() {

        // Without granted permissions, STATUS_BT is forced to 0 so that synchronize also refuses
        // to run.
        if(PERMISSIONS_BT == 0){
            STATUS_BT = 0;
            return;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {

            Toast.makeText(activity, "Bluetooth no es soportado en este dispositivo.", Toast.LENGTH_SHORT).show();
            return;

        }

        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(activity, "Bluetooth Deshabilitado.", Toast.LENGTH_SHORT).show();

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives through the activity's activity-result callback under
            // REQUEST_ENABLE_BT. STATUS_BT is not changed here, so it must be re-checked, for
            // example with estatusBluetooth.
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            STATUS_BT = 1;
        }


    }

    /**
     * Unlike turnOn, this skips the permission gate and never prompts to enable Bluetooth. It only
     * records and returns 1 when enabled, and 0 when disabled or unsupported.
     */
    protected Integer estatusBluetooth() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {

            Toast.makeText(activity, "Bluetooth no es soportado en este dispositivo.", Toast.LENGTH_SHORT).show();
            STATUS_BT = 0;
            return 0;

        }

        if (!bluetoothAdapter.isEnabled()) {
            STATUS_BT = 0;

            return 0;

        } else {

            STATUS_BT = 1;
            return 1;
        }


    }

    /**
     * Checks in tiers and requests only the first missing tier per call: BLUETOOTH, then
     * BLUETOOTH_ADMIN, then the version-specific set. For example, if BLUETOOTH is missing, only
     * it is requested and PERMISSIONS_BT stays 0. Only a later call that finds every tier granted
     * sets PERMISSIONS_BT to 1.
     */
    protected void checkBluetoothPermissions() {

        //BLUETOOTH
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            // Si los permisos no han sido concedidos, solicitarlos

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH},
                    PERMISSION_BLUETOOTH);

        } else {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                // Si los permisos no han sido concedidos, solicitarlos

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                        PERMISSION_BLUETOOTH_ADMIN);

            } else {


                // From Android 12 (API 31), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime
                // permissions; CAMERA is requested in the same dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Si los permisos no han sido concedidos, solicitarlos

                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT , Manifest.permission.BLUETOOTH_SCAN , Manifest.permission.CAMERA},
                                PERMISSION_BLUETOOTH_CONNECT);

                    } else {
                        Toast.makeText(activity, "Permiso concedido Bluetooth.", Toast.LENGTH_SHORT).show();
                        PERMISSIONS_BT = 1;
                    }

                } else {

                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Si los permisos no han sido concedidos, solicitarlos

                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                PERMISSION_BLUETOOTH_CONNECT);

                    } else {
                        Toast.makeText(activity, "Permiso concedido Bluetooth.", Toast.LENGTH_SHORT).show();
                        PERMISSIONS_BT = 1;
                    }
                }

            }
        }

    }

    @JavascriptInterface
    public void startBluetoothDiscovery() {

        // A scan already in progress is cancelled first, so each call restarts discovery from
        // scratch.
        if (bluetoothAdapter.isDiscovering()) {

            bluetoothAdapter.cancelDiscovery();

        }

        // Iniciar el descubrimiento de dispositivos Bluetooth.

        bluetoothAdapter.startDiscovery();

    }

    @JavascriptInterface
    public void synchronize() {

        if (STATUS_BT == 0) return;

        // The library's list of printers is built from paired devices, so unpaired printers never
        // appear in the dialog.
        BluetoothPrintersConnections printers = new BluetoothPrintersConnections();
        listOfPrinters = printers.getList();
        // printerNames is parallel to listOfPrinters, so dialog position i selects
        // listOfPrinters[i]; with two printers, which = 1 picks the second.
        final String[] printerNames = new String[listOfPrinters.length];

        for (int i = 0; i < listOfPrinters.length; i++) {

            printerNames[i] = listOfPrinters[i].getDevice().getName();

        }


        // JavaScript interface methods are called off the UI thread, and dialogs must be built on
        // it. The dialog returns at once, so selectedPrinter is set only later, when the user
        // taps.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Dispositivos emparejados");
                builder.setItems(printerNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // El parámetro 'which' es la posición del elemento seleccionado en la lista
                        selectedPrinter = listOfPrinters[which];
                        PRINTER_SYNC = 1;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                    }
                });
                builder.show();
            }
        });

    }

    /**
     * Returns true only if a bonded device whose name exactly equals printerName (first match
     * wins) accepts an RFCOMM connection. The socket is closed right away, and selectedPrinter is
     * not changed.
     */
    @JavascriptInterface
    public boolean connectToPrinter(String printerName) {


        if (bluetoothAdapter == null) {
            Log.d("TAG", "connectToPrinter: FAILED");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.d("TAG", "connectToPrinter: NO BT");
            return false;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        printerDevice = null;
        for (BluetoothDevice device : pairedDevices) {
            if (printerName.equals(device.getName())) {
                printerDevice = device;
                break;
            }
        }
        if (printerDevice == null) {

            Log.d("TAG", "connectToPrinter: NO PRINTER");

            return false;

        }

        try (BluetoothSocket bluetoothSocket = printerDevice.createRfcommSocketToServiceRecord(SERIAL_UUID)) {
            // Discovery is cancelled before connecting because an active scan slows or disrupts
            // Bluetooth connections.
            bluetoothAdapter.cancelDiscovery();
            bluetoothSocket.connect();
            // La impresora responde; el socket se cierra al salir del try
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @JavascriptInterface
    public void printTicket(String data) throws EscPosEncodingException, EscPosBarcodeException, EscPosParserException, EscPosConnectionException {

        // Each print opens the connection, prints, and disconnects, so no connection is kept
        // between tickets. Library exceptions propagate to the caller.
        if (Objects.isNull(selectedPrinter)) {

            // Opens the picker and usually returns with nothing printed; the ticket must be sent
            // again after a printer is chosen.
            synchronize();

            // The selection dialog is asynchronous; nothing to print until a printer is chosen
            if (selectedPrinter == null) {
                return;
            }

            // The DantSu library reads these arguments as printer dpi, printable width in
            // millimetres and characters per line. data must use that library's formatted-text
            // tags.
            EscPosPrinter printer = new EscPosPrinter(selectedPrinter.connect(), 203, 48f, 32);
            try {
                printer.printFormattedText(data);
            } finally {
                // Disconnecting in finally releases the printer even if formatting or sending
                // throws.
                selectedPrinter.disconnect();
            }

        } else {

            EscPosPrinter printer = new EscPosPrinter(selectedPrinter.connect(), 203, 48f, 32);
            try {
                printer.printFormattedText(data);
            } finally {
                selectedPrinter.disconnect();
            }
        }

    }



    /**
     * Re-runs the permission check, which may show a permission request, then stops any discovery
     * still running.
     */
    public void destroy(){


        checkBluetoothPermissions();

        // Asegurarse de cancelar el descubrimiento cuando ya no es necesario.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }


}
