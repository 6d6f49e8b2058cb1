/*
 * Drives MainActivity end to end through Start, which builds the activity, sends each tap to a
 * view or to the selection screen and passes that screen's result back. After each tap, Start
 * waits for the background connect work and the main looper, so assertions can follow a tap
 * directly. Each test begins from open(), with "BT12" and "Phone" paired, Bluetooth on and no
 * socket yet. Replies from the robot are either echoed by a Robot thread or written by the test
 * into the socket's input.
 */
package com.gmail.thompson.christine.bluetoothrobot;

import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity and its selection screen, joined as the app joins them, with the robot's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so controllers and pending selection state
     * never carry over between tests.
     */
    private final Start app = new Start();

    @Before
    public void open() {
        app.open();
    }

    private MainActivity main() {
        return app.main.get();
    }

    private ShadowWebView video() {
        // The videoFeed WebView seen through its Robolectric shadow, which records the last url or
        // data loaded and how many reloads were asked for.
        return shadowOf((WebView) main().findViewById(R.id.videoFeed));
    }

    private void choose(String device) throws Exception {
        // selectWiFi opens the selection screen for a result; Start then clicks the row whose text
        // starts with the name plus a newline, or presses back for "back", and hands the result to
        // MainActivity.
        app.tap("selectWiFi");
        app.tap(device);
    }

    @Test
    public void opensWithNoRobotAndTheCameraNotAvailablePage() {
        assertEquals("Not Selected", main().ipaddress.getText().toString());
        assertTrue(video().getLastLoadData().data.contains("Camera not available"));
    }

    @Test
    public void choosingBT12ConnectsToItsAddressOnTheSerialPortUuid() throws Exception {
        choose("BT12");
        BluetoothSocket socket = main().btSocket;
        assertTrue(socket.isConnected());
        assertEquals(Start.ROBOT, socket.getRemoteDevice().getAddress());
        // The uuid is read by reflection from the socket's private field mUuid to compare it with
        // MainActivity.myUUID.
        assertEquals(MainActivity.myUUID, ((ParcelUuid) ReflectionHelpers.getField(socket, "mUuid")).getUuid());
        assertEquals("BT12", main().ipaddress.getText().toString());
    }

    @Test
    public void choosingAnotherDeviceOrNoneConnectsNothing() throws Exception {
        // "Phone" is paired but is not the robot, so a pick of it is reported and leaves btSocket
        // null; backing out then restores "Not Selected".
        choose("Phone");
        assertEquals("Bluetooth Robot not Selected.", main().ipaddress.getText().toString());
        choose("back");
        assertEquals("Not Selected", main().ipaddress.getText().toString());
        assertNull(main().btSocket);
    }

    @Test
    public void withBluetoothOffTheConnectionFailsAndTheScreenCloses() throws Exception {
        // Disables the shadow adapter before the pick, so the connect attempt fails, shows the
        // toast and finishes MainActivity.
        app.tap("bluetoothOff");
        choose("BT12");
        assertEquals("Connection Failed. Is it a SPP Bluetooth? Try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(main().isFinishing());
    }

    @Test
    public void eachCommandButtonSendsItsCodeAndShowsTheReply() throws Exception {
        // Each row holds the button's view id, the code the robot echoes back into unoResponse,
        // and the text shown in httpResponse.
        String[][] buttons = {
            {"stop", "A", "Stopped"}, {"forward", "B", "Forward"}, {"reverse", "C", "Reverse"},
            {"forwardLeft", "D", "Forward Left"}, {"forwardRight", "E", "Forward Right"},
            {"reverseLeft", "F", "Reverse Left"}, {"reverseRight", "G", "Reverse Right"},
            {"spinAround", "H", "Spin Around"}, {"randomTurn", "I", "Random Turn"},
            {"minimumSpeed", "1", "New Speed: Minimum"}, {"halfSpeed", "2", "New Speed: 50%"},
            {"threequartersSpeed", "3", "New Speed: 75%"}, {"maximumSpeed", "4", "New Speed: Maximum"},
            {"redLightsOn", "K", "Red Lights ON"}, {"greenLightsOn", "W", "Green Lights ON"},
            {"blueLightsOn", "X", "Blue Lights ON"}, {"whiteLightsOn", "Y", "White Lights ON"},
            {"lightsOFF", "L", "Lights OFF"}, {"cameraCenter", "M", "Camera Center"},
            {"cameraLeft45", "N", "Camera Left 45"}, {"cameraLeft90", "O", "Camera Left 90"},
            {"cameraRight45", "P", "Camera Right 45"}, {"cameraRight90", "Q", "Camera Right 90"},
            {"cameraUp", "R", "Camera Up"}, {"cameraDown", "S", "Camera Down"},
            {"cameraSweep", "T", "Camera Sweep"}, {"oaStart", "U", "Obstacle Avoidance Started"},
            {"oaStop", "V", "Obstacle Avoidance Stopped"},
        };
        choose("BT12");
        // Robot runs a daemon thread on the socket's shadow pipes and answers each "#code~" frame
        // with the same frame; tapping "forward" therefore shows "B" in unoResponse.
        new Robot(main().btSocket);
        for (String[] button : buttons) {
            app.tap(button[0]);
            // The button id is the assertion message, so a failure names the button.
            assertEquals(button[0], button[2], main().httpResponse.getText().toString().trim());
            assertEquals(button[0], button[1], main().unoResponse.getText().toString());
        }
    }

    @Test
    public void withNoRobotACommandOnlyShowsTheError() throws Exception {
        app.tap("forward");
        assertEquals("Communication Error with Robot", ShadowToast.getTextOfLatestToast());
        assertEquals("", main().unoResponse.getText().toString());
    }

    @Test
    public void aReplyMustStartWithHashAndShowsUpToTheFirstTilde() throws Exception {
        choose("BT12");
        // Bytes written to the feeder are what the app reads from the socket, so here the test
        // queues the robot's replies itself before each tap.
        OutputStream robot = shadowOf(main().btSocket).getInputStreamFeeder();
        // Without a leading '#', this reply gives the error toast and unoResponse keeps
        // "Waiting...".
        robot.write("OK~".getBytes());
        app.tap("stop");
        assertEquals("Communication Error with Robot", ShadowToast.getTextOfLatestToast());
        assertEquals("Waiting...", main().unoResponse.getText().toString());
        // Two frames arrive at once, and only the text between '#' and the first '~' is shown.
        robot.write("#OK~#A~".getBytes());
        app.tap("stop");
        assertEquals("OK", main().unoResponse.getText().toString());
        for (String reply : new String[] {"~", "~OK~"}) {
            robot.write(reply.getBytes());
            app.tap("stop");
            assertEquals(reply, "Waiting...", main().unoResponse.getText().toString());
        }
        // a robot that stays silent gives the error instead of holding the screen until it answers
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    robot.write("#late~".getBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 3000);
        // Clears earlier toasts so the assertion can only see one raised by this tap.
        ShadowToast.reset();
        app.tap("stop");
        assertEquals("Communication Error with Robot", ShadowToast.getTextOfLatestToast());
        assertEquals("Waiting...", main().unoResponse.getText().toString());
    }

    @Test
    public void videoStartsThenStopsAndReloadsOnReturn() throws Exception {
        app.tap("video");
        assertEquals("http://192.168.42.1/live/", video().getLastLoadedUrl());
        assertEquals("Video Started", ShadowToast.getTextOfLatestToast());
        app.tap("video");
        assertEquals("about:blank", video().getLastLoadedUrl());
        assertEquals("Video Stopped", ShadowToast.getTextOfLatestToast());
        // Start's "resume" pauses, stops, restarts and resumes MainActivity, and the count must
        // rise by exactly one reload.
        int reloads = video().getReloadInvocations();
        app.tap("resume");
        assertEquals(reloads + 1, video().getReloadInvocations());
    }

    @Test
    public void exitClosesTheRobotsSocketAndExitsWithStatusZero() throws Exception {
        choose("BT12");
        BluetoothSocket socket = main().btSocket;
        // Every permission is allowed, but System.exit becomes a SecurityException carrying its
        // status, so the test JVM survives and the status can be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.tap("exitButton");
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so the exit block does not outlast this test.
            System.setSecurityManager(null);
        }
        // The socket captured before the tap must be closed by the exit button.
        assertFalse(socket.isConnected());
    }
}
