/*
 * Runs the app once on a phone-sized screen with native graphics: it saves a check-IP URL derived
 * from the configuration property, launches MainActivity, pumps the main looper while background
 * work finishes, then prints three texts and writes a PNG of the window.
 */
package com.jalvator.proxyconnector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalvator.proxyconnector.config.ProxyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: launches MainActivity as the launcher would, lets its
 * background work run, then prints what the screen shows and saves it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The check-IP URL of the stub's configuration, as an earlier start would have saved it,
        // so that the first poll does not go to the public default
        String configuration = System.getProperty(ProxyConfig.CONFIGURATION_URL_PROPERTY);
        // Mode 0 is MODE_PRIVATE; commit finishes the write before the activity is built and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0).edit()
                .putString("check_ip_url", configuration.replace("/config.json", "/ip")).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The loop gives background threads about five seconds in all, and each idle runs whatever
        // they have posted to the main thread since the last round.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Status: " + activity.statusText.getText());
        System.out.println(activity.hintText.getText());
        System.out.println("Advertisement: " + activity.advertisementText.getText());
        View screen = activity.getWindow().getDecorView();
        // The view's size comes from the w411dp-h891dp qualifiers, and drawing gives real pixels
        // only because graphics mode is NATIVE.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        activity.finish();
    }
}
