/*
 * Checks the main screen against the simulated device in host mode "0": after test connection it
 * shows the device's version, sensor count, maximum output voltage and connection address. A
 * second test checks that drawer items for process screens only start an activity once the device
 * has answered, each with its process code. The text helper is also used by other test classes
 * through a static import.
 */
package com.midalia.hellodistillerremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;

/**
 * The shadow makes createPendingResult work in the screens opened here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class MainActivityTest {
    /**
     * Assumes id names a TextView; package-visible so other tests can read the main screen's
     * labels with it.
     */
    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** M1: after test connection the main screen shows what the device reports. */
    @Test
    public void startShowsTheDevice() throws Exception {
        try (AppHost host = new AppHost("0")) {
            MainActivity a = host.open(MainActivity.class, null);
            a.findViewById(R.id.buttonTestConnect).performClick();
            // All three labels must match at the same time within the 60000 limit; SENSORS and
            // VOLTS are what the simulated device reports.
            assertTrue(host.runUntil(() -> text(a, R.id.textVersion).equals("v 5.030")
                    && text(a, R.id.textCountDs18).equals("" + DeviceStandIn.SENSORS)
                    && text(a, R.id.textMaxVoltsOut).equals(DeviceStandIn.VOLTS + " V"), 60000));
            assertTrue(text(a, R.id.textTypeConnection).contains("127.0.0.1:" + host.device.getPort()));
            // The phone clock label must start with "00:00:".
            assertTrue(text(a, R.id.textClockAndroid).startsWith("00:00:"));
        }
    }

    /** M2: a drawer item opens its process screen with its code, and is refused until the device answers. */
    @Test
    public void drawerOpensProcessScreens() throws Exception {
        // Stored before the host opens the main screen, so the screen is created with the setting
        // already on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("nastr_switch_on", true).commit();
        try (AppHost host = new AppHost("0")) {
            MainActivity a = host.open(MainActivity.class, null);
            NavigationView nav = a.findViewById(R.id.nav_view);
            nav.getMenu().performIdentifierAction(R.id.nav_rect, 0);
            // Before any connection a process item only shows the no-connection toast and starts
            // nothing.
            assertEquals(a.getString(R.string.textNoConnection), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());

            // Test connection can also be started from the drawer; the enabled process button
            // shows the device has answered.
            nav.getMenu().performIdentifierAction(R.id.nav_testconnection, 0);
            assertTrue(host.runUntil(() -> a.findViewById(R.id.buttonOpenProcess).isEnabled(), 60000));
            nav.getMenu().performIdentifierAction(R.id.nav_rect, 0);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(RectificationActivity.class.getName(), started.getComponent().getClassName());
            // The rectification screen is started with process code 109 in IspRegNeed.
            assertEquals(109, started.getIntExtra("IspRegNeed", 0));

            nav.getMenu().performIdentifierAction(R.id.nav_manual, 0);
            // The manual item opens a view Intent instead of a screen of the app.
            assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        }
    }
}
