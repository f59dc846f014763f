package com.midalia.hellodistillerremotecontrol;

// API calls moved out of MainActivity
public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Finishes the activity and removes its task from recents.
     */
    public static void m(MainActivity activity){
        activity.finishAndRemoveTask();
    }
    public static void m$1(MainActivity activity){
        activity.finishAffinity();
    }
}
