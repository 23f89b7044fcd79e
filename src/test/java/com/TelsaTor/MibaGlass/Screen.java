package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: a window to stand in, frames, touches and what the window shows. */
final class Screen {

    /** Frames then run only as frames() moves the clock on. */
    static Activity activity() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts the view, made on activity(), w × h px at the top-left of its content. */
    static <T extends View> T show(T view, int w, int h) {
        FrameLayout root = new FrameLayout(view.getContext());
        ((Activity) view.getContext()).setContentView(root);
        root.addView(view, new FrameLayout.LayoutParams(w, h));
        frames(100);
        return view;
    }

    /** Lets the main looper run the frames of the next ms milliseconds, one 16 ms step at a time. */
    static void frames(long ms) {
        for (long t = 0; t < ms; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /** A touch at (x, y) in the view's coordinates, sent to the window as a finger would. */
    static boolean touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        boolean handled = view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /** A down and an up at one point, then the frames that follow. */
    static boolean tap(View view, float x, float y) {
        boolean handled = touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        frames(2000);
        return handled;
    }

    /** What the window shows, drawn by the hardware renderer as on a device. */
    static Bitmap screenshot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        int[] result = {-1};
        PixelCopy.request(activity.getWindow(), bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        ShadowLooper.idleMainLooper();
        assertEquals(PixelCopy.SUCCESS, result[0]);
        return bitmap;
    }

    /** The window's pixel at (x, y) in the view's own coordinates. */
    static int pixel(View view, float x, float y) {
        return pixel(screenshot((Activity) view.getContext()), view, x, y);
    }

    static int pixel(Bitmap screen, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return screen.getPixel(Math.round(at[0] + x), Math.round(at[1] + y));
    }
}
