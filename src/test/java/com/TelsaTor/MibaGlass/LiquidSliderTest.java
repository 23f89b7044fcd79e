/*
 * Robolectric tests of LiquidSlider's taps and drags, value clamping, right-to-left mirroring and
 * theme colours, observed through the values its listener reports, getValue, and the thumb
 * GlassLayer's translation, scale and surface alpha. setUp shows a fresh 240 × 24 slider and
 * collects every reported value in order, so each test compares the whole sequence of reports
 * rather than only the last one.
 */
package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertEquals;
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

/** A 240 × 24 px slider, range 0..1: its thumb is 40 px wide and starts over x = -10..30. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiquidSliderTest {
    private LiquidSlider slider;
    private GlassLayer thumb;
    private final List<Float> reported = new ArrayList<>();

    @Before
    public void setUp() {
        slider = Screen.show(new LiquidSlider(Screen.activity()), 240, 24);
        slider.setOnValueChangeListener((s, value) -> reported.add(value));
        thumb = (GlassLayer) slider.getChildAt(0);
    }

    @Test
    public void tapOnTrackJumpsThereAndReports() {
        // x = 180 is 180 / 240 = 0.75 of the width, the value asserted once the thumb settles.
        Screen.touch(slider, MotionEvent.ACTION_DOWN, 180, 12);
        Screen.frames(50);
        // A whiteSurfaceAlpha below 1 is read as the pressed state; once the thumb has arrived it
        // must be back at 1.
        assertTrue("the jump presses the thumb", thumb.whiteSurfaceAlpha < 1f);
        Screen.touch(slider, MotionEvent.ACTION_UP, 180, 12);
        Screen.frames(2000);
        assertEquals(List.of(0.75f), reported);
        assertEquals(0.75f, slider.getValue(), 0f);
        // The thumb's centre follows the value: 240 × 0.75 - 20.
        assertEquals(160f, thumb.getTranslationX(), 0.5f);
        assertEquals("released once it arrived", 1f, thumb.whiteSurfaceAlpha, 0.01f);
        assertEquals(1f, thumb.layerScaleX, 0.01f);
    }

    @Test
    public void thumbDragMovesByTheFingersDeltaAndReports() {
        // x = 10 is the centre of the thumb at value 0, so this press grabs the thumb rather than
        // jumping the value.
        Screen.touch(slider, MotionEvent.ACTION_DOWN, 10, 12);
        Screen.frames(2000);
        assertEquals("pressed", 1.5f, thumb.layerScaleY, 0.01f);
        // Each 30 px move adds 30 / 240 = 0.125, giving 0.125 and then 0.25; the UP reports 0.25
        // again, which makes three entries. The translation ends at 240 × 0.25 - 20 = 40.
        Screen.touch(slider, MotionEvent.ACTION_MOVE, 40, 12);
        Screen.touch(slider, MotionEvent.ACTION_MOVE, 70, 12);
        Screen.frames(64);
        assertTrue("the moving thumb stretches", thumb.layerScaleX > 1.5f && thumb.layerScaleY < 1.5f);
        Screen.touch(slider, MotionEvent.ACTION_UP, 70, 12);
        Screen.frames(2000);
        assertEquals(List.of(0.125f, 0.25f, 0.25f), reported);
        assertEquals(40f, thumb.getTranslationX(), 0.5f);
        assertEquals(1f, thumb.layerScaleX, 0.01f);
    }

    @Test
    public void setValueClampsIntoTheRangeWithoutReporting() {
        // setValue clamps into the range with or without its second argument and reports nothing,
        // and narrowing the range to 5..8 pulls 4 up to 5. At the minimum the thumb stands at -10,
        // the same place as value 0 in the 0..1 range.
        slider.setValueRange(0f, 10f);
        slider.setValue(15f);
        assertEquals(10f, slider.getValue(), 0f);
        slider.setValue(-3f, false);
        assertEquals(0f, slider.getValue(), 0f);
        slider.setValue(4f);
        slider.setValueRange(5f, 8f);
        assertEquals(5f, slider.getValue(), 0f);
        Screen.frames(2000);
        assertEquals(List.of(), reported);
        assertEquals(-10f, thumb.getTranslationX(), 0.5f);
    }

    @Test
    public void rtlMirrorsTapsAndTheThumb() {
        // In RTL a tap is measured from the right end: x = 60 gives 1 - 60 / 240 = 0.75, and the
        // thumb moves left, hence the translation of -160.
        slider.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Screen.frames(100);
        Screen.tap(slider, 60, 12);
        assertEquals(List.of(0.75f), reported);
        assertEquals(-160f, thumb.getTranslationX(), 0.5f);
    }

    @Test
    public void lightAndDarkThemesColourTheTrack() {
        // x = 200 is right of the thumb at value 0. clearThemeOverride must give back the light
        // pixel, so without an override this setup draws the light theme.
        slider.setLightTheme(true);
        int light = Screen.pixel(slider, 200, 12);
        slider.setLightTheme(false);
        int dark = Screen.pixel(slider, 200, 12);
        assertNotEquals(light, dark);
        slider.clearThemeOverride();
        assertEquals(light, Screen.pixel(slider, 200, 12));
    }
}
