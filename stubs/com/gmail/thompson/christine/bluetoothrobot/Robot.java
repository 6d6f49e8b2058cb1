package com.gmail.thompson.christine.bluetoothrobot;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the robot, "BT12": an Arduino UNO behind a serial-port Bluetooth module. It takes
 * the two ends of the app's connected socket from Robolectric's ShadowBluetoothSocket, reads each
 * framed command "#<code>~" that the app writes and answers "#<code>~" with the code that it got.
 */
public class Robot extends Thread {

    private final InputStream fromApp;
    private final OutputStream toApp;

    public Robot(BluetoothSocket socket) {
        ShadowBluetoothSocket ends = Shadow.extract(socket);
        fromApp = ends.getOutputStreamSink();
        toApp = ends.getInputStreamFeeder();
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        StringBuilder frame = new StringBuilder();
        try {
            while (true) {
                // the app writes without flushing, and a blocking read of the pipe would then wait a second
                if (fromApp.available() == 0) {
                    Thread.sleep(1);
                    continue;
                }
                int c = fromApp.read();
                if (c == '#') {
                    frame.setLength(0);
                }
                frame.append((char) c);
                if (c == '~' && frame.charAt(0) == '#') {
                    toApp.write(frame.toString().getBytes());
                    toApp.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app's socket is gone
        }
    }
}
