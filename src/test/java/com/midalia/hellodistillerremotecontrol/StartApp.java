package com.midalia.hellodistillerremotecontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a new user does: the device stand-in on loopback, MainActivity under
 * Robolectric with the settings pointed at it, "test connection" pressed. Prints what the main
 * screen shows once the device's version is in, and saves a screenshot to target/main-screen.png.
 * Run with: mvn -q test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (AppHost host = new AppHost("0")) {
            MainActivity a = host.open(MainActivity.class, null);
            a.findViewById(R.id.buttonTestConnect).performClick();
            host.runUntil(() -> MainActivity.AndroidVersion != 0, 60000);
            host.run(3000);
            print(a.findViewById(R.id.RelMain));
            View root = a.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/main-screen.png");
        }
    }

    private static void print(View v) {
        if (v instanceof TextView && v.isShown())
            System.out.println(((TextView) v).getText());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
