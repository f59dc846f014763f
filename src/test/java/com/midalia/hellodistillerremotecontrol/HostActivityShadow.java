/*
 * Gives Robolectric activities a working createPendingResult: it returns a broadcast
 * PendingIntent, and a receiver registered for it passes the request code, the result code and the
 * delivered Intent to the activity's protected onActivityResult by reflection. A static block also
 * wraps System.err so the lines Robolectric formats for each delivered broadcast are dropped.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part that Robolectric lacks: Activity.createPendingResult. As on a device, sending the
 * PendingIntent delivers its code and extras to the activity's onActivityResult.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    /**
     * The activity this shadow stands behind; Robolectric fills it in.
     */
    @RealObject Activity activity;
    /**
     * Request codes that already have a receiver, kept per activity so asking again for a code
     * reuses its receiver and one send gives one onActivityResult call.
     */
    private final Set<Integer> registered = new HashSet<>();

    static { // Robolectric prints each broadcast it delivers to System.err: keep these quiet
        // Runs once when the shadow class loads; the wrapper prints through the old stream with
        // auto-flush, and only format calls whose format starts with "Intent = " are swallowed.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
    }

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        // The action is unique per activity instance and request code, for example
        // "result.<identity hash>.7", so two screens using the same code do not get each other's
        // replies.
        String action = "result." + System.identityHashCode(activity) + "." + requestCode;
        if (registered.add(requestCode)) activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reply reaching a destroyed screen is dropped, not passed to onActivityResult.
                if (!activity.isDestroyed())
                    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                            ClassParameter.from(int.class, requestCode),
                            ClassParameter.from(int.class, getResultCode()),
                            ClassParameter.from(Intent.class, intent));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // The Intent names the app's package and the PendingIntent is mutable, so extras the
        // sender fills in reach the receiver.
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }
}
