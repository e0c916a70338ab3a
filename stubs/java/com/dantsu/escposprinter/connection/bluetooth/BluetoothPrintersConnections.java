// Stands in for the ESC/POS printer library com.dantsu.escposprinter, which no registry here serves.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPrintersConnections {

    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothConnection> connections = new ArrayList<>();
        if (adapter != null) {
            // Lists every paired device, while the library keeps only printer-class ones.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                connections.add(new BluetoothConnection(device));
            }
        }
        return connections.toArray(new BluetoothConnection[0]);
    }
}
