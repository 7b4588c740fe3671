package com.privalio.gpstracking;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Robolectric's part of a start: builds the launcher activity, runs the main looper a while, prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        LoginActivity launcher = Robolectric.setupActivity(LoginActivity.class);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println(ServerTest.text(launcher.getWindow().getDecorView()));
    }
}
