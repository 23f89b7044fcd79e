/*
 * Robolectric tests of LiquidToggle: taps and drags on the thumb, taps on the bare track,
 * setChecked with and without animation, RTL placement and theme colours. setUp shows a fresh 64 ×
 * 28 toggle and records each checked state the listener reports, so tests compare the full
 * sequence of reports. The thumb's position is read from the first child's translation, which is 2
 * when off and 22 when on.
 */
package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A 64 × 28 px toggle: its 40 px thumb covers x = 2..42 when off and slides 20 px. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiquidToggleTest {
    private LiquidToggle toggle;
    private GlassLayer thumb;
    private final List<Boolean> reported = new ArrayList<>();

    @Before
    public void setUp() {
        toggle = Screen.show(new LiquidToggle(Screen.activity()), 64, 28);
        toggle.setOnCheckedChangeListener((t, checked) -> reported.add(checked));
        thumb = (GlassLayer) toggle.getChildAt(0);
    }

    @Test
    public void tapOnThumbFlipsAndReports() {
        // Screen.tap returns whether the toggle handled the gesture; a tap at x = 20 lands on the
        // off thumb, flips the state, and the thumb is expected at 22 straight after the tap.
        assertTrue(Screen.tap(toggle, 20, 14));
        assertTrue(toggle.isChecked());
        assertEquals(22f, thumb.getTranslationX(), 0.1f);
        // x = 40 lies on the thumb in its on position, which covers 22..62, so this tap flips the
        // toggle back.
        Screen.tap(toggle, 40, 14);
        assertFalse(toggle.isChecked());
        assertEquals(List.of(true, false), reported);
        assertEquals(2f, thumb.getTranslationX(), 0.1f);
        Screen.touch(toggle, MotionEvent.ACTION_DOWN, 20, 14);
        // A cancelled touch still adds one report, equal to whatever isChecked returns afterwards.
        Screen.touch(toggle, MotionEvent.ACTION_CANCEL, 20, 14);
        assertEquals("a cancelled touch reports the state it leaves", List.of(true, false, toggle.isChecked()), reported);
    }

    @Test
    public void rtlThumbRidesTheTrackInAWiderSwitch() {
        LiquidToggle wide = Screen.show(new LiquidToggle(Screen.activity()), 200, 28);
        // RTL is set on a 200 px toggle so the 64 px track does not fill the view; the 100 frames
        // let the new direction take effect before the tap.
        wide.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Screen.frames(100);
        View wideThumb = wide.getChildAt(0);
        // Off, the thumb covers x = 22..62 of the 64 px track.
        assertTrue(Screen.tap(wide, 40, 14));
        assertTrue(wide.isChecked());
        assertEquals("on, it ends at the track's left end", 2f, wideThumb.getLeft() + 32 + wideThumb.getTranslationX(), 0.1f);
    }

    @Test
    public void dragSettlesOnTheNearerEnd() {
        Screen.touch(toggle, MotionEvent.ACTION_DOWN, 20, 14);
        // 12 px of the 20 px travel is more than half-way, so on release the toggle settles on.
        Screen.touch(toggle, MotionEvent.ACTION_MOVE, 32, 14);
        Screen.touch(toggle, MotionEvent.ACTION_UP, 32, 14);
        Screen.frames(2000);
        assertTrue("12 of 20 px is past half-way", toggle.isChecked());
        assertEquals(22f, thumb.getTranslationX(), 0.1f);

        Screen.touch(toggle, MotionEvent.ACTION_DOWN, 40, 14);
        // From the on position, a 6 px drag back is under half of the 20 px travel, so the toggle
        // stays on, yet the release still reports true a second time.
        Screen.touch(toggle, MotionEvent.ACTION_MOVE, 34, 14);
        Screen.touch(toggle, MotionEvent.ACTION_UP, 34, 14);
        Screen.frames(2000);
        assertTrue("6 px back is not", toggle.isChecked());
        assertEquals(List.of(true, true), reported);
        assertEquals(22f, thumb.getTranslationX(), 0.1f);
    }

    @Test
    public void tapOnTheBareTrackIsIgnored() {
        // x = 55 is right of the off thumb's 2..42, on the bare track: the tap is not handled, the
        // state stays off and nothing is reported.
        assertFalse(Screen.tap(toggle, 55, 14));
        assertFalse(toggle.isChecked());
        assertEquals(List.of(), reported);
    }

    @Test
    public void setCheckedMovesTheThumbWithoutReporting() {
        // setChecked(true) animates and reports nothing: after 50 frames the thumb is between its
        // ends, and it settles at 22. With false as the second argument the thumb jumps at once,
        // with zero tolerance.
        toggle.setChecked(true);
        Screen.frames(50);
        assertTrue("animated: under way", thumb.getTranslationX() > 2f && thumb.getTranslationX() < 22f);
        Screen.frames(2000);
        assertEquals(22f, thumb.getTranslationX(), 0.1f);
        toggle.setChecked(false, false);
        assertEquals("at once", 2f, thumb.getTranslationX(), 0f);
        assertEquals(List.of(), reported);
    }

    @Test
    public void lightAndDarkThemesColourTheTrack() {
        // The toggle is set on without animation, so the pixel at x = 4 is clear of the thumb at
        // 22..62 and shows the track. Clearing the override must give back the light colour.
        toggle.setChecked(true, false);
        toggle.setLightTheme(true);
        int light = Screen.pixel(toggle, 4, 14);
        toggle.setLightTheme(false);
        int dark = Screen.pixel(toggle, 4, 14);
        assertNotEquals(light, dark);
        toggle.clearThemeOverride();
        assertEquals(light, Screen.pixel(toggle, 4, 14));
    }
}
