/*
 * Robolectric tests of the page bridge. Each test calls a bridge method by name, advances the host
 * with host.run or waits with await, then checks the frames the robot object recorded and the
 * calls the page received. They cover page loading and lifecycle, scanning, connection setup,
 * commands, sensor reports, reply timeouts, and a firmware download from a local HTTP server.
 */
package co.dornelia.bluetoothtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.view.View;
import android.view.WindowManager;

import co.dornelia.bluetoothtools.util.ProgressUtils;
import co.dornelia.smartcatkit.model.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The page's bridge calls against the robot stand-in.
 */
public class AppTest extends HostTest {
    @Test
    public void opensFullScreenPageAndForwardsLifecycleToView() {
        // The page loads from the app's assets in a full-screen window with no action bar and the
        // splash hidden.
        assertEquals("file:///android_asset/heartIDE/index.html", shadowOf(host.view).getLastLoadedUrl());
        assertEquals(View.GONE, host.activity.findViewById(R.id.iv_splash).getVisibility());
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(host.activity.getSupportActionBar());
        // Each activity lifecycle step must reach the web view: pause, resume, then destroy.
        host.controller.pause();
        assertTrue(shadowOf(host.view).wasOnPauseCalled());
        host.controller.resume();
        assertTrue(shadowOf(host.view).wasOnResumeCalled());
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(host.view).wasDestroyCalled());
    }

    @Test
    public void scanSendsEachRobotOnceAndEndsAfterFiveSeconds() throws Exception {
        // A second robot is added next to the one at ADDRESS; the page gets each entry as name,
        // space, address and '&', and exactly two calls show that repeated advertisements are not
        // reported again.
        new Robot("SmartCat2", "66:77:88:99:AA:BB");
        host.call("scanDevices");
        host.run(300);
        assertTrue(page("scanDevices", "SmartCat " + ADDRESS + "&"));
        assertTrue(page("scanDevices", "SmartCat2 66:77:88:99:AA:BB&"));
        assertEquals(2, host.view.scripts.size());
        host.run(5000);
        // Past the scan window, no LE scan callback is still registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // With Bluetooth off, the bridge asks the user to enable it, using request code 1001,
        // instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.call("scanDevices");
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1001, request.requestCode);
    }

    @Test
    public void connectSetsFiveUploadPeriodsAndDisconnectTellsPage() throws Exception {
        connect();
        host.run(100);
        // Connecting sends five frames, each with params {1}, which is UploadPeriod(1) encoded.
        assertEquals(5, robot.received.size());
        for (Message message : robot.received) {
            assertArrayEquals(new byte[]{1}, message.getParams());
        }
        // The page hears disconnect after bleDisConnect.
        host.call("bleDisConnect");
        host.run(100);
        assertTrue(page("disconnect", ""));
    }

    @Test
    public void versionIsSentToPage() throws Exception {
        // The version bytes {2, 5, 9} reach the page as 2.5.9.
        robot.version = new byte[]{2, 5, 9};
        connect();
        host.call("getSystemVersion");
        await(() -> page("getSystemVersion", "2.5.9"));
    }

    @Test
    public void carModesReachRobot() throws Exception {
        connect();
        // The mode names map to commands: ultrasonic to SET_AVOID_OBSTACLE and light to
        // SET_FOLLOW_LIGHT.
        host.call("setCarMode", "ultrasonic");
        host.run(100);
        assertEquals(Message.SET_AVOID_OBSTACLE, robot.mode);
        host.call("setCarMode", "light");
        host.run(100);
        assertEquals(Message.SET_FOLLOW_LIGHT, robot.mode);
    }

    @Test
    public void ledsReachRobot() throws Exception {
        connect();
        host.call("setLED", 1, 0, 255, 0, 0, 100);
        host.call("setLED", 2, 1, 0, 0, 255, 50);
        host.run(100);
        // The recorded bytes follow the LED layout after the index: mode, type 2, colour with 255
        // as -1, then period 100 as {100, 0}.
        assertArrayEquals(new byte[]{0, 2, -1, 0, 0, 100, 0}, robot.leds.get(1));
        assertArrayEquals(new byte[]{1, 2, 0, 0, -1, 50, 0}, robot.leds.get(2));
    }

    @Test
    public void speedsReachRobot() throws Exception {
        connect();
        host.call("setSmartCatSpeed", 50, -50);
        host.run(100);
        // A negative speed arrives as the signed byte -50.
        assertEquals(50, robot.left);
        assertEquals(-50, robot.right);
    }

    @Test
    public void musicVolumeAndVolumeQuery() throws Exception {
        connect();
        host.call("setMusic", "3");
        host.call("setVolume", "7");
        host.run(100);
        assertEquals(3, robot.sound);
        assertEquals(7, robot.volume);
        host.call("getVolume");
        // A volume query that is answered reaches the page with the volume that was set.
        await(() -> page("getVolume", "7"));
        robot.unanswered.add(Message.GET_MUSIC_VOLUME);
        host.view.scripts.clear();
        host.call("getVolume");
        // The unanswered query runs past the 1000 ms reply timeout, and the page still receives
        // nothing, so a timeout is not passed on.
        host.run(1500);
        assertTrue(host.view.scripts.isEmpty());
    }

    @Test
    public void sensorsGiveLatestReportsZeroedBefore() throws Exception {
        // Before any connection or report, a sensor reads 0.
        host.call("getUltraSonicValue");
        host.run(10);
        assertTrue(page("getUltraSonicValue", "0"));
        robot.setDistance(42);
        robot.setBattery(87);
        robot.setInfrared(true, false, false, true);
        robot.setLight(200, 30);
        robot.setCard("000000000000000011");
        connect();
        // Runs past the one-second upload periods set at connect, so that each report arrives
        // before the sensors are read.
        host.run(1500);
        for (String sensor : new String[]{"getRFIDSN", "getSystemEnergy", "getUltraSonicValue", "getInfraredStatus", "getPhotoSensitiveValue"}) {
            host.call(sensor);
        }
        host.run(10);
        assertTrue(page("getRFIDSN", "17"));
        assertTrue(page("getSystemEnergy", "87"));
        assertTrue(page("getUltraSonicValue", "42"));
        assertTrue(page("getInfraredStatus", "true false false true"));
        assertTrue(page("getPhotoSensitiveValue", "200 30"));
    }

    @Test
    public void firmwareIsDownloadedAndUploadedToRobot() throws Exception {
        final byte[] firmware = new byte[1000];
        // A fixed seed makes the firmware bytes the same on every run.
        new Random(7).nextBytes(firmware);
        // Port 0 lets the system choose a free port, which is then read back into the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/smartcat.bin", exchange -> {
            exchange.sendResponseHeaders(200, firmware.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(firmware);
            }
        });
        server.start();
        try {
            connect();
            host.call("downloadFile", "http://127.0.0.1:" + server.getAddress().getPort() + "/smartcat.bin", "1.2.3");
            // The page is locked and a progress dialog shows during the update; both end together,
            // the robot must hold exactly the downloaded bytes, and it then reports the version
            // passed with the download.
            await(() -> page("lock_page", ""));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            await(() -> page("unlock_page", ""));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertArrayEquals(firmware, robot.firmware);
            host.call("getSystemVersion");
            await(() -> page("getSystemVersion", "1.2.3"));
            // After the first activity is destroyed, a progress dialog for a new activity must be
            // built on that new activity.
            host.controller.pause().stop().destroy();
            WebViewActivity next = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            ProgressUtils.showSpinnerProgress(next, "", false);
            assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        } finally {
            server.stop(0);
        }
    }
}
