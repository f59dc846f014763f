package com.midalia.hellodistillerremotecontrol;

import static com.midalia.hellodistillerremotecontrol.LinksTest.connect;
import static com.midalia.hellodistillerremotecontrol.LinksTest.sp;
import static com.midalia.hellodistillerremotecontrol.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class ServiceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Starts a process on the device as a process screen's start does: 503 the process, then 502 the state. */
    static void start(MainActivity a, int process) {
        a.toStackValue(1, 0, 503, process, 3);
        a.toStackValue(1, 0, 502, 1, 3);
    }

    static Notification posted(String text) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (text.equals("" + n.extras.getCharSequence(Notification.EXTRA_TEXT))) return n;
        return null;
    }

    static boolean asked(AppHost host, String key) {
        return host.device.packets.stream().anyMatch(p -> p.substring(5, 9).equals(key));
    }

    /** S5: a state change and an alarm post their notifications; the one for missing data is silent. */
    @Test
    public void notifications() throws Exception {
        try (AppHost host = new AppHost("0")) {
            MainActivity a = connect(host);
            start(a, 102);
            assertTrue(host.runUntil(() -> posted(a.getString(R.string.textChangeState) + "1") != null, 30000));
            host.device.alarm = 2;
            a.findViewById(R.id.buttonTestConnect).performClick();
            String alarm = a.getString(R.string.textAlarmWater);
            assertTrue(host.runUntil(() -> posted(alarm) != null, 30000));
            assertEquals("HelloDistAlrm", posted(alarm).getChannelId());
            assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), posted(alarm).sound);

            host.service.timeNoGetData = 1000; // as after long without data
            assertTrue(host.runUntil(() -> posted("no sound") != null, 30000));
            assertNull(posted("no sound").sound);
            assertEquals("HelloDistNoSound", posted("no sound").getChannelId());
        }
    }

    /** S2: an emptied refresh period counts as its least, 5 s: the service still starts and reaches the device. */
    @Test
    public void emptyRefreshPeriod() throws Exception {
        try (AppHost host = new AppHost("0")) {
            sp().edit().putString("sync_frequency", "").commit();
            connect(host);
        }
    }

    /** S5: each missed-data timeout takes the Wi-Fi lock; a stopped service holds it no more. */
    @Test
    public void wifiLockLetGo() throws Exception {
        HelloDistillerRemoteControlService s;
        try (AppHost host = new AppHost("0")) {
            connect(host);
            s = host.service;
            sp().edit().putString("LocalPort", "1").commit(); // the device out of reach
            host.run(1000);
            for (int n = 1; n <= 2; n++) {
                int m = n;
                s.timeNoGetData = 1000; // as after long without data
                assertTrue(host.runUntil(() -> s.countNoGetData == m, 30000));
            }
            assertTrue(s.wifiLock.isHeld());
        }
        assertFalse(s.wifiLock.isHeld());
    }

    /** S6: with save_log on and a process running, the service writes HelloDistLog-<name>-<num>.txt under path_save. */
    @Test
    public void logFile() throws Exception {
        sp().edit().putBoolean("save_log", true).putString("path_save", dir.getRoot().getPath()).putString("num_save", "7").commit();
        File log = new File(dir.getRoot(), "HelloDistLog-Rect-000007.txt");
        try (AppHost host = new AppHost("0")) {
            start(connect(host), 109);
            assertTrue(host.runUntil(() -> read(log).contains(",Isp,109,State,1,"), 30000));
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** S7: read-only mode turns writes into reads, except a stop (502 of 100 or more), and the screen says so. */
    @Test
    public void readOnly() throws Exception {
        sp().edit().putBoolean("switch_readonly", true).commit();
        try (AppHost host = new AppHost("0")) {
            MainActivity a = connect(host);
            a.toStackValue(1, 0, 225, 7, 3);
            a.toStackValue(1, 0, 502, 200, 3);
            assertTrue(host.runUntil(() -> host.device.value(502, 0) == 200, 30000));
            assertTrue(asked(host, "0225"));
            assertEquals(0, host.device.value(225, 0));
            // while the start-up countdown runs, its timer rewrites the line between replies
            assertTrue(host.runUntil(() -> text(a, R.id.textNameProcess).startsWith(a.getString(R.string.textObserve)), 30000));
        }
    }

    /** S7: the CRC switch (set by the first test connection) puts "wi" and a checksum before local packets; multidrive sends all as command 02. */
    @Test
    public void crcAndMultidrive() throws Exception {
        try (AppHost host = new AppHost("0")) {
            MainActivity a = connect(host);
            assertTrue(host.device.last.startsWith("wi"));
            sp().edit().putBoolean("switch_CRC", false).putBoolean("switch_multidrive", true).commit();
            a.toStackValue(0, 0, 424, 0, 3);
            assertTrue(host.runUntil(() -> host.device.packets.contains("02,0,0424,00,0000"), 30000));
            assertFalse(host.device.last.startsWith("wi"));
        }
    }

    /** S7: a cached value of an isreadStack key is answered without asking the device; clear cache empties the cache. */
    @Test
    public void cache() throws Exception {
        sp().edit().putBoolean("nastr_switch_on", true).putString("IDDevice", DeviceStandIn.ID).putInt("12022500", 3).commit();
        try (AppHost host = new AppHost("0")) {
            MainActivity a = host.open(MainActivity.class, null);
            a.toStackValue(0, 0, 225, 0, 3);
            assertTrue(host.runUntil(() -> a.BeepEndProcess == 3, 30000));
            assertFalse(asked(host, "0225"));
            a.clearCash();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sp().contains("12022500"));
            a.toStackValue(0, 0, 225, 0, 3);
            assertTrue(host.runUntil(() -> asked(host, "0225") && a.BeepEndProcess == 0, 30000));
        }
    }
}
