package com.midalia.hellodistillerremotecontrol;

import static com.midalia.hellodistillerremotecontrol.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import device.DeviceStandIn;
import relay.RelayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class LinksTest {
    static final String RELAY_IP = "127.0.0.10"; // MainActivity replaces a RemoteIP under 10 characters

    static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Settings pointing the server address at the relay, with the device's ID. */
    static SharedPreferences.Editor remote(RelayStandIn relay) {
        return sp().edit().putString("RemoteIP", RELAY_IP).putString("RemotePort", "" + relay.getPort())
                .putString("IDDevice", DeviceStandIn.ID);
    }

    /** Opens the main screen, presses test connection and waits for the device's version. */
    static MainActivity connect(AppHost host) throws InterruptedException {
        MainActivity a = host.open(MainActivity.class, null);
        a.findViewById(R.id.buttonTestConnect).performClick();
        assertTrue(host.runUntil(() -> text(a, R.id.textVersion).equals("v 5.030"), 60000));
        return a;
    }

    /** S2: in LAN mode the service talks to LanIP:LocalPort, not to LocalIP. */
    @Test
    public void lanReachesTheDevice() throws Exception {
        try (AppHost host = new AppHost("2")) {
            sp().edit().putString("LocalIP", "127.0.0.2").commit();
            MainActivity a = connect(host);
            assertEquals("LAN: 127.0.0.1:" + host.device.getPort(), text(a, R.id.textTypeConnection));
        }
    }

    /** S3: through the relay each packet starts with the ID, then the password once it is changed there. */
    @Test
    public void relayCarriesIdAndPassword() throws Exception {
        try (AppHost host = new AppHost("1"); RelayStandIn relay = new RelayStandIn(RELAY_IP, 0, host.device).start()) {
            remote(relay).commit();
            MainActivity a = connect(host);
            assertTrue(host.device.last.startsWith(DeviceStandIn.ID + ";"));
            assertEquals("Server: " + RELAY_IP + ":" + relay.getPort(), text(a, R.id.textTypeConnection));

            a.okClickedChangePassword("wrong", "secret1");
            assertTrue(host.runUntil(() -> "refused:old password".equals(ShadowToast.getTextOfLatestToast()), 30000));
            a.okClickedChangePassword("", "secret1");
            assertTrue(host.runUntil(() -> "changed:secret1".equals(ShadowToast.getTextOfLatestToast()), 30000));
            assertEquals("secret1", sp().getString("Password", ""));
            a.findViewById(R.id.buttonTestConnect).performClick();
            assertTrue(host.runUntil(() -> host.device.last.startsWith(DeviceStandIn.ID + "/secret1   ;"), 30000));
        }
    }

    /** S3: with an ID under 10 characters the main screen asks for the ID and nothing is sent. */
    @Test
    public void relayNeedsTheId() throws Exception {
        try (AppHost host = new AppHost("1"); RelayStandIn relay = new RelayStandIn(RELAY_IP, 0, host.device).start()) {
            remote(relay).putString("IDDevice", "12345").commit();
            MainActivity a = host.open(MainActivity.class, null);
            a.findViewById(R.id.buttonTestConnect).performClick();
            String noId = a.getString(R.string.textNoConnection) + a.getString(R.string.pref_title_IDDevice_name);
            assertTrue(host.runUntil(() -> text(a, R.id.textNameProcess).equals(noId), 30000));
            host.run(2000);
            assertNull(relay.last);
        }
    }

    /** S3: a process screen lists and loads server profiles, shared ones too, and saves, renames and deletes its own. */
    @Test
    public void serverProfiles() throws Exception {
        try (AppHost host = new AppHost("0"); RelayStandIn relay = new RelayStandIn(RELAY_IP, 0, host.device).start()) {
            remote(relay).putBoolean("checkBoxServer", true).putBoolean("checkBoxCommon", true)
                    .putInt("CountProfileRect", 1).putString("Rect00", "Mine1~0~0;1;2;3;4;5;").commit();
            relay.profiles.add(new RelayStandIn.Profile(7, "5555555555", "Rect", "Shared", 1, "1;2;3;"));
            MainActivity a = connect(host);
            // the main screen's start-up reads go first: replies go to the screen that asked last
            assertTrue(host.runUntil(() -> a.timeInit == 0, 30000));
            ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rect, 0);
            RectificationActivity r = host.open(RectificationActivity.class, shadowOf(a).getNextStartedActivity());
            CustomListProfile d = (CustomListProfile) r.dlgListProfile;
            assertTrue(host.runUntil(() -> r.pd.isShowing(), 30000));
            r.pd.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // cancels the screen's reading
            shadowOf(Looper.getMainLooper()).idle();

            r.clickReadProfile(null);
            String shared = "Shared/" + r.getString(R.string.TextCommon) + "(0)";
            assertTrue(host.runUntil(() -> d.names.contains(shared), 30000));
            pick(d, d.names.indexOf(shared));
            press(d, AlertDialog.BUTTON_POSITIVE);
            assertTrue(host.runUntil(() -> relay.profiles.get(0).loads == 1, 30000));
            assertTrue(((TextView) r.findViewById(R.id.textProfile)).getText().toString().contains("Shared"));

            r.clickSaveProfile(null);
            listed(host);
            pick(d, d.names.indexOf("Mine1"));
            d.checkBoxServer.performClick();
            assertTrue(host.runUntil(() -> relay.profiles.size() == 2, 30000));
            RelayStandIn.Profile mine = relay.profiles.get(1);
            assertEquals(DeviceStandIn.ID + " Mine1 1;2;3;4;5;", mine.owner + " " + mine.name + " " + mine.values);
            press(d, AlertDialog.BUTTON_NEGATIVE);

            r.clickSaveProfile(null);
            listed(host);
            pick(d, d.names.indexOf("Mine1/" + r.getString(R.string.TextServer)));
            d.editText.setText("Mine2");
            d.buttonReName.performClick();
            String renamed = "Mine2/" + r.getString(R.string.TextServer);
            assertTrue(host.runUntil(() -> mine.name.equals("Mine2") && d.names.contains(renamed), 30000));
            pick(d, d.names.indexOf(renamed)); // the reply reloads the list
            d.checkBoxLocal.performClick();
            assertTrue(host.runUntil(() -> relay.profiles.size() == 1, 30000));
        }
    }

    /** Waits, as a user would, until the list dialog's own request to the server is answered: its reply reloads the list. */
    private static void listed(AppHost host) throws InterruptedException {
        host.run(100);
        assertTrue(host.runUntil(() -> {
            try {
                return HelloDistillerRemoteControlService.stack.stream().noneMatch(k -> k.Key == 1001);
            } catch (RuntimeException e) {
                return false; // the service's timer changed the queue meanwhile
            }
        }, 30000));
        host.run(200);
    }

    private static void pick(CustomListProfile d, int i) {
        ListView l = d.listView;
        l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
    }

    private static void press(CustomListProfile d, int button) {
        ((AlertDialog) d.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's bonded device, named as the BluetoothName setting, with the right to connect. */
    private static BluetoothDevice bonded() {
        sp().edit().putString("BluetoothName", "HD-test").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bt).setName("HD-test");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(bt));
        return bt;
    }

    /** The RFCOMM socket cannot be made, as with the adapter off. */
    @Implements(BluetoothDevice.class)
    public static class AdapterOff extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    /** S4: with no socket to be had, each connect attempt ends quietly (on a device an uncaught error ends the app) and the service stops. */
    @Test
    @Config(shadows = AdapterOff.class)
    public void bluetoothOff() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try (AppHost host = new AppHost("3")) {
            bonded();
            host.open(MainActivity.class, null).findViewById(R.id.buttonTestConnect).performClick();
            host.run(3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(List.of(), uncaught);
    }

    /** S4: the service connects the bonded device named BluetoothName and talks "+IPD,bt:" packets over it. */
    @Test
    public void bluetoothReachesTheDevice() throws Exception {
        try (AppHost host = new AppHost("3")) {
            BluetoothDevice bt = bonded();
            BluetoothSocket socket = bt.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            Thread t = new Thread(() -> {
                try {
                    host.device.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
                } catch (java.io.IOException e) { }
            });
            t.setDaemon(true);
            t.start();
            MainActivity a = connect(host);
            assertTrue(host.device.last.startsWith("+IPD,bt:"));
            assertTrue(text(a, R.id.textTypeConnection).startsWith("Bluetooth: HD-test"));
        }
    }
}
