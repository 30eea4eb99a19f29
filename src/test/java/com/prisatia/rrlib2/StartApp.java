/*
 * Builds the launcher with no saved session, walks its window's view tree to print each shown text
 * and hint, then draws that same view into a bitmap and writes it as a PNG.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisatia.snookers.RRMain2;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches RRMain2 against the server stand-in, prints the texts of its
 * first screen and saves it as target/start-screen.png. Run on its own with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RRTestSupport {

    @Test
    public void start() throws IOException {
        Activity main = Robolectric.buildActivity(RRMain2.class).setup().get();
        View screen = main.getWindow().getDecorView();
        System.out.println("First screen: " + main.getClass().getSimpleName());
        printTexts(screen);

        // After setup the decor view is laid out, so its width and height give the window size to
        // capture.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    private static void printTexts(View view) {
        // isShown skips views hidden either themselves or through an ancestor.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // A hint is added in brackets only when one is set.
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            // Recurses depth first, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
