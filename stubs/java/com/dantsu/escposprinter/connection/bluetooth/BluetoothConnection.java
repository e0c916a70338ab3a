// Stands in for the ESC/POS printer library com.dantsu.escposprinter, which no registry here serves.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Unlike the library, which returns at once when already connected, this stub opens a new
     * socket on every call.
     */
    public BluetoothConnection connect() throws EscPosConnectionException {
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return this;
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to bluetooth device.");
        }
    }

    public void write(byte[] bytes) throws EscPosConnectionException {
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to device.");
        }
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
