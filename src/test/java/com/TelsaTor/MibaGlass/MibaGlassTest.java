/*
 * Robolectric tests of MibaGlass: which view it refracts, how a set view or bitmap replaces that
 * source, how corner radii shape its outline, and how colour, saturation, blur and brightness
 * change a sampled pixel. glassAfter builds each scene fresh: a 300 × 300 frame painted BACK, an
 * optional full-size sibling added first, then the card, followed by 100 frames so the glass has
 * drawn. Pixels are read in card coordinates through Screen.pixel.
 */
package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Region;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A 200 × 120 px card at (50, 50) in a 300 × 300 frame, at density 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MibaGlassTest {
    /**
     * BACK is reddish and OTHER bluish, so the red and blue channels of a sample tell which source
     * the card shows.
     */
    private static final int BACK = Color.rgb(200, 100, 100);
    private static final int OTHER = Color.rgb(100, 100, 200);

    /** The frame's children: first, when given, then the card. */
    private static MibaGlass glassAfter(View first) {
        Activity activity = Screen.activity();
        FrameLayout root = Screen.show(new FrameLayout(activity), 300, 300);
        root.setBackgroundColor(BACK);
        // Added before the card, first becomes the sibling drawn just before it, which is what the
        // card refracts.
        if (first != null) root.addView(first, new FrameLayout.LayoutParams(300, 300));
        MibaGlass glass = new MibaGlass(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 120);
        params.leftMargin = 50;
        params.topMargin = 50;
        root.addView(glass, params);
        Screen.frames(100);
        return glass;
    }

    private static View solid(int color) {
        View view = new View(Screen.activity());
        view.setBackgroundColor(color);
        return view;
    }

    @Test
    public void refractsTheSiblingDrawnJustBeforeIt() {
        // With no sibling the card lets the frame's own colour through unchanged.
        assertEquals("no sibling before it, no glass", BACK, Screen.pixel(glassAfter(null), 100, 60));

        MibaGlass glass = glassAfter(solid(BACK));
        assertTrue(glass.isRuntimeShaderSupported());
        int seen = Screen.pixel(glass, 100, 60);
        assertNotEquals(BACK, seen);
        // BACK itself has red minus green of exactly 100, so a difference above 100 means the
        // glass raised the saturation.
        assertTrue("more vivid", Color.red(seen) - Color.green(seen) > 100);

        // A ScrollView's child, 100 px tall over OTHER: below the child the card has nothing.
        ScrollView scroll = new ScrollView(Screen.activity());
        scroll.setBackgroundColor(OTHER);
        // Only the top 100 px of the ScrollView hold the child; the card spans frame y = 50..170,
        // so card y = 20 (frame 70) lies over the child and card y = 90 (frame 140) below it.
        scroll.addView(solid(BACK), new FrameLayout.LayoutParams(300, 100));
        glass = glassAfter(scroll);
        assertNotEquals(BACK, Screen.pixel(glass, 100, 20));
        assertEquals(OTHER, Screen.pixel(glass, 100, 90));
    }

    @Test
    public void aSetViewOrBitmapReplacesTheSibling() {
        MibaGlass glass = glassAfter(solid(BACK));
        // The green view is then put at index 0, behind everything, and made invisible, so it can
        // only appear on the card through setTargetContentView.
        View green = solid(Color.GREEN);
        green.setVisibility(View.INVISIBLE);
        ((FrameLayout) glass.getParent()).addView(green, 0, new FrameLayout.LayoutParams(300, 300));
        glass.setTargetContentView(green);
        Screen.frames(50);
        assertEquals(Color.GREEN, Screen.pixel(glass, 100, 60));

        // A window-sized bitmap: yellow just where the card stands, blue elsewhere.
        View decor = glass.getRootView();
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        window.eraseColor(Color.BLUE);
        // The yellow block is written at the card's own window location, so
        // setFullScreenGlassBitmap, which places the bitmap by window coordinates, shows yellow,
        // while setGlassBitmap stretches the whole bitmap over the card and shows blue at the
        // sampled point.
        int[] at = new int[2];
        glass.getLocationInWindow(at);
        for (int y = at[1]; y < at[1] + 120; y++) {
            for (int x = at[0]; x < at[0] + 200; x++) window.setPixel(x, y, Color.YELLOW);
        }
        glass.setFullScreenGlassBitmap(window);
        Screen.frames(50);
        assertEquals(Color.YELLOW, Screen.pixel(glass, 100, 100));
        glass.setGlassBitmap(window);
        Screen.frames(50);
        assertEquals("stretched over the card", Color.BLUE, Screen.pixel(glass, 100, 100));
    }

    @Test
    public void cornerRadiiShapeTheOutline() {
        MibaGlass glass = glassAfter(solid(BACK));
        // A radius of 0 gives a plain rectangle, so both corner pixels are inside.
        glass.setGlassRound(0);
        assertTrue(outline(glass).contains(0, 0));
        assertTrue(outline(glass).contains(199, 119));

        // Capped at half the shorter side: a capsule.
        glass.setGlassRoundDp(1000);
        // 1000 dp is more than half of the 120 px height, so the radius stops at 60: (3, 3) falls
        // outside the rounded corner while (1, 60) and (100, 1) on the straight sides stay inside.
        Region capsule = outline(glass);
        assertFalse(capsule.contains(3, 3));
        assertTrue(capsule.contains(1, 60));
        assertTrue(capsule.contains(100, 1));
        glass.setGlassColor(Color.BLUE);
        assertEquals("the glass fills the capsule", Color.BLUE, Screen.pixel(glass, 2, 60));

        // With 0, 40, 0, 40 the test expects the top-left corner to stay square and the top-right
        // and bottom-left corners to be rounded.
        glass.setCornerRadii(0, 40, 0, 40);
        assertTrue(outline(glass).contains(1, 1));
        assertFalse(outline(glass).contains(198, 1));
        assertFalse(outline(glass).contains(1, 118));
    }

    private static Region outline(MibaGlass glass) {
        Outline outline = new Outline();
        glass.getOutlineProvider().getOutline(glass, outline);
        Region region = new Region();
        // Outline.mPath is read directly and turned into a region clipped to the card's bounds, so
        // single pixels can be tested with contains.
        region.setPath(outline.mPath, new Region(0, 0, glass.getWidth(), glass.getHeight()));
        return region;
    }

    @Test
    public void lookSettingsChangeTheGlass() {
        MibaGlass glass = glassAfter(solid(BACK));
        // vivid is the default look; a fully transparent glass colour must restore it exactly.
        int vivid = Screen.pixel(glass, 100, 60);
        glass.setGlassColor(Color.BLUE);
        assertEquals(Color.BLUE, Screen.pixel(glass, 100, 60));
        glass.setGlassColor(1f, 1f, 1f, 0f);
        assertEquals(vivid, Screen.pixel(glass, 100, 60));

        // Neutral colour controls and no blur pass the backdrop through; brightness scales it.
        glass.setColorSaturation(1f);
        glass.setBlurRadius(0f);
        assertEquals(BACK, Screen.pixel(glass, 100, 60));
        // Half brightness halves each channel of BACK: red 200 becomes 100 and green 100 becomes
        // 50.
        glass.setGlassBrightness(0.5f);
        int dim = Screen.pixel(glass, 100, 60);
        assertEquals(100, Color.red(dim), 1);
        assertEquals(50, Color.green(dim), 1);

        // applyKyantGlassDefaults must bring back the exact starting pixel, undoing the colour,
        // saturation, blur and brightness changes above.
        glass.applyKyantGlassDefaults();
        assertEquals(vivid, Screen.pixel(glass, 100, 60));
    }
}
