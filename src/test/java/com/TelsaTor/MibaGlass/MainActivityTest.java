/*
 * Starts MainActivity through Robolectric's buildActivity().setup(), lets 1000 frames run, then
 * checks that each of the five controls found by id is attached and laid out with a non-zero size,
 * that the button's first content view reads "Tap", and that the tabs hold three tabs. The
 * screenshot is written as a PNG, and the last assertion only requires the top-left and centre
 * pixels to differ.
 */
package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainActivity from the real manifest and layout. Its picture goes to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsEveryControlOverTheBackdrop() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.frames(1000);
        for (int id : new int[] {R.id.glass, R.id.button, R.id.slider, R.id.toggle, R.id.tabs}) {
            View control = activity.findViewById(id);
            assertTrue(control.isAttachedToWindow());
            assertTrue(control.getWidth() > 0 && control.getHeight() > 0);
        }
        LiquidButton button = activity.findViewById(R.id.button);
        assertEquals("Tap", ((TextView) button.getContentViewAt(0)).getText().toString());
        assertEquals(3, ((MibaLiquidBottomTabs) activity.findViewById(R.id.tabs)).getTabsCount());

        Bitmap screen = Screen.screenshot(activity);
        // FileOutputStream throws FileNotFoundException when the target directory is missing, so
        // the test must run from a working directory that contains target.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotEquals(screen.getPixel(0, 0), screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }
}
