/*
 * Tests turnOnBT as the page would use it, with every permission granted, the adapter on and two
 * paired devices named Impresora and Caja. choosePrinter runs synchronize and picks Impresora from
 * the dialog it shows, and printed reads whatever bytes reached the device's RFCOMM socket. The
 * tests cover listing and choosing, printing through the ESC/POS printer class, printing with no
 * choice or an unreachable device, lookup by name, and behaviour once Bluetooth is off.
 */
package com.example.facturamax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class turnOnBTTest {

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private turnOnBT printer;

    @Before
    public void launchWithBluetoothOnAndTwoPairedDevices() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Impresora");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Caja");
        shadowOf(adapter).setBondedDevices(Set.of(device, other));
        // The printed bytes are read from this socket, so the tests rely on the connection's own
        // createRfcommSocketToServiceRecord call returning this same socket for the device.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printer = (turnOnBT) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("AndroidPrinter");
    }

    /** Picks "Impresora" in the dialog that synchronize() opens; gives the names the dialog listed. */
    private List<String> choosePrinter() {
        printer.synchronize();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dispositivos emparejados",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        // The item is clicked by the index of its name, since the order of the bonded set, and so
        // of the list, is not fixed.
        list.performItemClick(null, names.indexOf("Impresora"), 0);
        return names;
    }

    private String printed() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // ISO-8859-1 maps each byte to one char, so control bytes compare exactly; when nothing
        // was written, the result is empty.
        return new String(sink.readNBytes(sink.available()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void synchronizeListsThePairedDevicesAndPickingOneSelectsIt() {
        assertEquals(Set.of("Impresora", "Caja"), Set.copyOf(choosePrinter()));
        assertSame(device, printer.selectedPrinter.getDevice());
    }

    @Test
    public void printTicketSendsEscPosToTheChosenPrinter() throws Exception {
        choosePrinter();
        printer.printTicket("Mesa 4\nTotal 12.50");
        String bytes = printed();
        // The output begins with the printer's RESET bytes, before any text.
        assertTrue(bytes.startsWith("\u001b@"));
        // Each line of the ticket goes out followed by a newline.
        assertTrue(bytes.contains("Mesa 4\nTotal 12.50\n"));
    }

    @Test
    public void printTicketWithNoPrinterOpensTheChoiceAndPrintsNothing() throws Exception {
        printer.printTicket("Mesa 4");
        // With no printer chosen, printTicket opens the device choice instead of printing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", printed());
    }

    @Test
    public void printTicketToAPrinterThatCannotConnectThrows() throws Exception {
        // A closed socket makes the connection's connect fail, and printTicket lets that through
        // as EscPosConnectionException.
        socket.close();
        choosePrinter();
        assertThrows(EscPosConnectionException.class, () -> printer.printTicket("Mesa 4"));
        assertEquals("", printed());
    }

    @Test
    public void connectToPrinterFindsOnlyAPairedName() {
        assertTrue(printer.connectToPrinter("Impresora"));
        // connectToPrinter only finds the paired device by name and opens no socket.
        assertFalse(socket.isConnected());
        assertFalse(printer.connectToPrinter("Otra"));
    }

    @Test
    public void statusDiscoveryAndBluetoothOff() {
        assertEquals(1, (int) printer.estatusBluetooth());
        printer.startBluetoothDiscovery();
        assertTrue(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(false);
        assertEquals(0, (int) printer.estatusBluetooth());
        printer.synchronize();
        // With Bluetooth off, synchronize shows no dialog and connectToPrinter finds nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(printer.connectToPrinter("Impresora"));
    }
}
