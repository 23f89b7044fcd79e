/*
 * Robolectric tests that drive a LiquidButton through Screen's touch and frame helpers, then read
 * the results from two click counters, the GlassLayer's public fields and screen pixels. setUp
 * shows a fresh button for each test and wires one counter to the click listener and one to the
 * click action, so each click assertion checks both paths at once. Screen.frames(2000) is called
 * wherever a spring must settle before a value is compared exactly.
 */
package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A 200 × 48 px button at density 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiquidButtonTest {
    private LiquidButton button;
    private GlassLayer glass;
    /**
     * Index 0 counts OnClickListener calls and index 1 counts OnClickAction runs;
     * assertArrayEquals compares both in one step, so a path that fires alone fails the test.
     */
    private final int[] clicks = new int[2];

    @Before
    public void setUp() {
        button = Screen.show(new LiquidButton(Screen.activity()), 200, 48);
        button.setOnClickListener(v -> clicks[0]++);
        button.setOnClickAction(() -> clicks[1]++);
        // The glass is taken as the button's first child; contentViewsFillTheRowWithAnEightDpGap
        // checks that it is still there after the content is cleared.
        glass = (GlassLayer) button.getChildAt(0);
    }

    @Test
    public void tapRunsTheListenerAndTheClickAction() {
        Screen.tap(button, 100, 24);
        assertArrayEquals(new int[] {1, 1}, clicks);
    }

    @Test
    public void leavingTheBoundsCancelsTheClick() {
        Screen.touch(button, MotionEvent.ACTION_DOWN, 100, 24);
        // y = 60 is outside the 48 px tall button, so the UP that follows must produce no click on
        // either path.
        Screen.touch(button, MotionEvent.ACTION_MOVE, 100, 60);
        Screen.touch(button, MotionEvent.ACTION_UP, 100, 60);
        assertArrayEquals(new int[] {0, 0}, clicks);
        // A second gesture after the cancelled one must click normally, so cancelling leaves no
        // state that blocks the next press.
        Screen.touch(button, MotionEvent.ACTION_DOWN, 100, 24);
        Screen.touch(button, MotionEvent.ACTION_MOVE, 200, 48);
        Screen.touch(button, MotionEvent.ACTION_UP, 200, 48);
        assertArrayEquals("the edge is still inside", new int[] {1, 1}, clicks);
    }

    @Test
    public void pressSpringsTheGlassUnlessInteractionIsOff() {
        Screen.touch(button, MotionEvent.ACTION_DOWN, 100, 24);
        Screen.frames(2000);
        // A full press grows the button by 4 dp over its 48 dp height.
        assertEquals(52f / 48f, glass.layerScaleX, 0.001f);
        assertEquals(1f, glass.interactiveProgress, 0.001f);
        // Moving 40 px right of the press point while held must offset the glass and stretch it so
        // that it is wider than tall; after release both return to rest.
        Screen.touch(button, MotionEvent.ACTION_MOVE, 140, 24);
        assertTrue("the glass leans after the finger", glass.layerTx > 1f);
        assertTrue(glass.layerScaleX > glass.layerScaleY);
        Screen.touch(button, MotionEvent.ACTION_UP, 140, 24);
        Screen.frames(2000);
        assertEquals(1f, glass.layerScaleX, 0.001f);
        assertEquals(0f, glass.layerTx, 0.01f);

        // With interaction off, the press leaves the scale at exactly 1 (tolerance 0), yet the tap
        // still reaches both counters and brings each to 2.
        button.setInteractive(false);
        Screen.touch(button, MotionEvent.ACTION_DOWN, 100, 24);
        Screen.frames(2000);
        assertEquals(1f, glass.layerScaleX, 0f);
        Screen.touch(button, MotionEvent.ACTION_UP, 100, 24);
        assertArrayEquals("it still clicks", new int[] {2, 2}, clicks);
    }

    @Test
    public void contentViewsFillTheRowWithAnEightDpGap() {
        // Text, an icon added with addContentView and a view added through plain addView all count
        // as content. The icon, which follows the text, gets an 8 px left margin at density 1,
        // while a view added with its own margin keeps its 20.
        button.setText("Go");
        View icon = new View(button.getContext());
        button.addContentView(icon);
        View wide = new View(button.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
        params.leftMargin = 20;
        button.addView(wide, params);
        assertEquals(3, button.getContentCount());
        assertEquals("Go", ((TextView) button.getContentViewAt(0)).getText().toString());
        assertEquals(8, ((LinearLayout.LayoutParams) icon.getLayoutParams()).leftMargin);
        assertEquals(20, params.leftMargin);

        // setText replaces all three views with a single label, and setContentView likewise leaves
        // exactly one view.
        button.setText("Again");
        assertEquals(1, button.getContentCount());
        button.setContentView(icon);
        assertEquals(1, button.getContentCount());
        assertSame(icon, button.getContentViewAt(0));
        button.clearContent();
        assertEquals(0, button.getContentCount());
        assertSame(glass, button.getChildAt(0));
    }

    @Test
    public void tintAndSurfaceColourTheGlass() {
        // Every colour is sampled at the centre pixel. A surface colour replaces the glass
        // exactly, and clearing the two settings in reverse order must restore each earlier pixel
        // value exactly.
        int plain = Screen.pixel(button, 100, 24);
        button.setTintColor(Color.RED);
        int tinted = Screen.pixel(button, 100, 24);
        assertTrue(Color.red(tinted) > 200 && Color.green(tinted) < 100 && Color.blue(tinted) < 100);
        button.setSurfaceColor(Color.BLUE);
        assertEquals(Color.BLUE, Screen.pixel(button, 100, 24));
        button.clearSurfaceColor();
        assertEquals(tinted, Screen.pixel(button, 100, 24));
        button.clearTintColor();
        assertEquals(plain, Screen.pixel(button, 100, 24));
    }
}
