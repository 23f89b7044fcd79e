package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The glass behind LiquidButton and the thumbs, at density 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassLayerTest {

    /** White, a red band over the button's top 6 px, and black left of x = 120 below y = 30. */
    static class Backdrop extends View {
        Backdrop(Activity activity) { super(activity); }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.save();
            canvas.clipRect(0, 20, getWidth(), 26);
            canvas.drawColor(Color.RED);
            canvas.restore();
            canvas.clipRect(0, 30, 120, getHeight());
            canvas.drawColor(Color.BLACK);
        }
    }

    @Test
    public void buttonGlassBlursAndLensesWhatLiesUnderIt() {
        Activity activity = Screen.activity();
        FrameLayout root = Screen.show(new FrameLayout(activity), 300, 200);
        Backdrop backdrop = new Backdrop(activity);
        root.addView(backdrop, new FrameLayout.LayoutParams(300, 200));
        LiquidButton button = new LiquidButton(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 48);
        params.leftMargin = 20;
        params.topMargin = 20;
        root.addView(button, params);
        button.setBackdrop(backdrop);
        Screen.frames(100);

        Bitmap screen = Screen.screenshot(activity);
        // 3 px inside the top rim the backdrop is red; the lens shows white from further inside.
        int rim = Screen.pixel(screen, root, 160, 23);
        assertTrue(Integer.toHexString(rim), Color.green(rim) > 200 && Color.blue(rim) > 200);
        // The sharp black and white edge at x = 120 spreads over pixels on both sides of it.
        assertTrue(Color.green(Screen.pixel(screen, root, 117, 44)) > 20);
        assertTrue(Color.green(Screen.pixel(screen, root, 121, 44)) < 250);
        button.setBackdrop(null);
        Screen.frames(100);
        assertTrue("without one it stays sharp", Color.green(Screen.pixel(button, 99, 24)) < 30);
    }

    @Test
    public void pressedThumbShowsTheTrackColourUnderIt() {
        LiquidSlider slider = Screen.show(new LiquidSlider(Screen.activity()), 240, 60);
        slider.setValue(0.5f, false);
        // The thumb is centred at (120, 30) and the accent fills the track left of it; above the
        // 6 px track lies the plain window.
        assertTrue("at rest the thumb is white", bluestAboveTrack(slider) < 20);
        Screen.touch(slider, MotionEvent.ACTION_DOWN, 120, 30);
        Screen.frames(2000);
        assertTrue("pressed, its lens shows the accent", bluestAboveTrack(slider) > 60);
    }

    private static int bluestAboveTrack(LiquidSlider slider) {
        Bitmap screen = Screen.screenshot((Activity) slider.getContext());
        int bluest = 0;
        for (int y = 12; y < 26; y++) {
            for (int x = 88; x < 120; x++) {
                int c = Screen.pixel(screen, slider, x, y);
                bluest = Math.max(bluest, Color.blue(c) - Color.red(c));
            }
        }
        return bluest;
    }
}
