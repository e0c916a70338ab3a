// Stands in for the ESC/POS printer library com.dantsu.escposprinter, which no registry here serves.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class EscPosPrinter {

    private static final byte[] RESET = {0x1B, 0x40};
    private static final byte[] CODE_PAGE_WPC1252 = {0x1B, 0x74, 16};
    private static final byte[] FEED_PAPER = {0x1B, 0x64, 4};
    private static final Charset CHARSET = Charset.forName("windows-1252");

    private final BluetoothConnection connection;
    private final int charsPerLine;

    public EscPosPrinter(BluetoothConnection connection, int dpi, float widthMM, int charsPerLine) {
        this.connection = connection;
        this.charsPerLine = charsPerLine;
    }

    /**
     * Unlike the library, which parses tags such as [C] and <b>, this stub prints the text as
     * plain wrapped lines and ignores dpi and widthMM.
     */
    public void printFormattedText(String text) throws EscPosConnectionException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RESET, 0, RESET.length);
        out.write(CODE_PAGE_WPC1252, 0, CODE_PAGE_WPC1252.length);
        for (String line : text.replace("\r", "").split("\n")) {
            int start = 0;
            do {
                int end = Math.min(line.length(), start + charsPerLine);
                byte[] bytes = line.substring(start, end).getBytes(CHARSET);
                out.write(bytes, 0, bytes.length);
                out.write('\n');
                start = end;
            } while (start < line.length());
        }
        out.write(FEED_PAPER, 0, FEED_PAPER.length);
        connection.write(out.toByteArray());
    }
}
