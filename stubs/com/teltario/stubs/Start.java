package com.teltario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.tuf_detective_2.LaunchPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start, with Robolectric standing in for the phone: the host's part (AndroidHost), one
 * stand-in dongle powered from stubs/dongle.properties, then LaunchPage launched as the launcher
 * does, the permission prompt answered as a user who grants it, and the main loop run until the
 * app has gone on to the screen after the splash. It prints that screen's text and saves it as
 * target/connect-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidHost.prepare();
        powerDongle("stubs/dongle.properties");

        ActivityController<LaunchPage> splash = Robolectric.buildActivity(LaunchPage.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(splash.get()).getNextStartedActivity(); // the prompt
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            splash.pause();
            // Unlike Android, where the system delivers the prompt's answer, the result is handed
            // straight to the activity between pause and resume; the zero-filled array reads as
            // PERMISSION_GRANTED, which is 0, for each permission.
            splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            splash.resume();
        }

        Activity screen = null;
        for (int i = 0; i < 100 && screen == null; i++) {
            AndroidHost.runFor(100);
            screen = AndroidHost.startNext(splash.get());
        }
        if (screen == null) {
            throw new AssertionError("The splash opened no screen.");
        }
        AndroidHost.runFor(500);

        View root = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/connect-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getPath());
    }

    private static void powerDongle(String path) throws Exception {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            data.load(in);
        }
        TufDongle dongle = new TufDongle(data.getProperty("address"));
        for (String key : data.stringPropertyNames()) {
            String[] part = key.split("\\.");
            String value = data.getProperty(key);
            if (part[0].equals("info")) {
                dongle.setInformation(Integer.parseInt(part[1], 16), Integer.parseInt(part[2]), value);
            } else if (part[0].equals("operating")) {
                dongle.setOperatingTime(Integer.parseInt(value));
            } else if (part[0].equals("reading")) {
                dongle.setReading(Integer.parseInt(part[1], 16), Integer.parseInt(part[2], 16), Integer.parseInt(value));
            } else if (part[0].equals("poster")) {
                String[] packet = value.split(",");
                dongle.addPosterPacket(Integer.parseInt(packet[0]), Integer.parseInt(packet[1], 16));
            }
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
