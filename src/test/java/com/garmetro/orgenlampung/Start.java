package com.garmetro.orgenlampung;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in Robolectric, its host: opens the screen named by -Dscreen (Audio143985 by
 * default), prints the texts it shows and writes a PNG of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The simple class name of a launcher activity.
        String screen = System.getProperty("screen", "Audio143985");
        Activity activity = new Host().launch(screen);
        for (String text : Host.texts(activity)) {
            System.out.println(text);
        }
        // Relative to the working directory.
        File png = new File("target", screen + ".png");
        Host.screenshot(activity, png);
        System.out.println("Window: " + png.getAbsolutePath());
    }
}
