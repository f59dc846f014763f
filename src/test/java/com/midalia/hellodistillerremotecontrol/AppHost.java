package com.midalia.hellodistillerremotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.DeviceStandIn;

/**
 * Runs the app as Android would, with Robolectric as the host: every started service intent
 * reaches one running HelloDistillerRemoteControlService, stopService destroys it, and the main
 * looper and clock keep pace with real time while the service talks to the device stand-in.
 */
class AppHost implements AutoCloseable {
    final DeviceStandIn device;
    HelloDistillerRemoteControlService service;
    private ServiceController<HelloDistillerRemoteControlService> controller;
    private int startId;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the stand-in on loopback and points the settings of connection type useLocal at it. */
    AppHost(String useLocal) throws IOException {
        // a fresh app process: the statics a test before may have filled
        MainActivity.AndroidVersion = 0;
        MainActivity.mForms.clear();
        HelloDistillerRemoteControlService.stack.clear();
        CustomListProfile.profiles.clear();
        CustomListProfile.LocalProfiles.clear();
        CustomListProfile.RemoteProfiles.clear();
        device = new DeviceStandIn("127.0.0.1", 0).start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UseLocal", useLocal).putString("LocalIP", "127.0.0.1").putString("LanIP", "127.0.0.1")
                .putString("LocalPort", String.valueOf(device.getPort())).commit();
    }

    /** Opens a screen as Android does; close() ends it, else its timer goes on asking the service. */
    <T extends Activity> T open(Class<T> c, Intent i) {
        screens.add(Robolectric.buildActivity(c, i).setup());
        return c.cast(screens.get(screens.size() - 1).get());
    }

    /** Runs the app until done holds or ms of real time have passed; returns done. */
    boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long i = 0; i < ms / 20 && !done.getAsBoolean(); i++) step();
        return done.getAsBoolean();
    }

    void run(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }

    private void step() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (controller == null) {
                controller = Robolectric.buildService(HelloDistillerRemoteControlService.class, i).create();
                service = controller.get();
            }
            service.onStartCommand(i, 0, ++startId);
        }
        if (app.getNextStoppedService() != null && controller != null) {
            controller.destroy();
            controller = null;
        }
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Override
    public void close() throws IOException {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).get().isDestroyed()) screens.get(i).destroy();
        if (controller != null) controller.destroy();
        device.close();
    }
}
