package com.gmail.thompson.christine.bluetoothrobot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for Android as the app's host. It opens MainActivity with two
 * paired devices, the robot's stand-in "BT12" and a phone, performs the taps given in -Dtaps
 * (comma-separated) and prints what the screen shows after each one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String ROBOT = "98:D3:31:00:00:12";
    static final String PHONE = "00:11:22:33:44:55";

    ActivityController<MainActivity> main;
    ActivityController<SelectWifiBluetooth> selection;   // while the selection screen shows
    ShadowActivity.IntentForResult selectionRequest;
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        open();
        System.out.println("> open");
        show();
        Robot robot = null;
        for (String step : System.getProperty("taps", "").split(",")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            tap(step.trim());
            if (robot == null && main.get().btSocket != null && main.get().btSocket.isConnected()) {
                robot = new Robot(main.get().btSocket);
            }
            show();
            if (main.get().isFinishing()) {
                System.out.println("MainActivity has finished.");
                return;
            }
        }
    }

    /** Pairs the devices and opens the app's launcher activity. */
    public void open() {
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(device("BT12", ROBOT));
        paired.add(device("Phone", PHONE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(background);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * One user step: a view id, a paired device's name or back on the selection screen, resume, or
     * bluetoothOff (the phone's Bluetooth switched off).
     */
    public void tap(String tap) throws Exception {
        if (selection != null) {
            if (tap.equals("back")) {
                selection.get().onBackPressed();
            } else {
                ListView list = (ListView) selection.get().findViewById(R.id.deviceList);
                for (int i = 0; i < list.getCount(); i++) {
                    if (((String) list.getItemAtPosition(i)).startsWith(tap + "\n")) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
            }
            if (selection.get().isFinishing()) {
                ShadowActivity result = shadowOf(selection.get());
                selection.pause().stop().destroy();
                selection = null;
                main.restart();
                shadowOf(main.get()).receiveResult(selectionRequest.intent, result.getResultCode(), result.getResultIntent());
                main.resume();
            }
        } else if (tap.equals("bluetoothOff")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        } else if (tap.equals("resume")) {
            main.pause().stop().restart().resume();
        } else {
            int id = main.get().getResources().getIdentifier(tap, "id", main.get().getPackageName());
            View view = main.get().findViewById(id);
            if (view == null) {
                System.out.println("  no view " + tap);
                return;
            }
            view.performClick();
            selectionRequest = shadowOf(main.get()).getNextStartedActivityForResult();
            if (selectionRequest != null) {
                main.pause().stop();
                selection = Robolectric.buildActivity(SelectWifiBluetooth.class, selectionRequest.intent).setup();
            }
        }
        // lets ConnectBT finish: its background part, then its result on the main thread
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show() {
        if (selection != null) {
            ListView list = (ListView) selection.get().findViewById(R.id.deviceList);
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  device: " + ((String) list.getItemAtPosition(i)).replace("\n", " "));
            }
        } else {
            MainActivity app = main.get();
            ShadowWebView video = shadowOf((WebView) app.findViewById(R.id.videoFeed));
            System.out.println("  ipaddress: " + app.ipaddress.getText()
                    + " | httpResponse: " + app.httpResponse.getText().toString().trim()
                    + " | unoResponse: " + app.unoResponse.getText());
            System.out.println("  video: " + (video.getLastLoadedUrl() != null ? video.getLastLoadedUrl() : video.getLastLoadData().data)
                    + " | reloads: " + video.getReloadInvocations());
        }
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }
}
