/*
 * Robolectric tests of MibaLiquidBottomTabs and its MibaLiquidBottomTab columns: how setTabs reads
 * names and icons from arrays, lists, maps and any object with length() and get, how PNG tabs are
 * added and replaced, how taps, drags and setSelectedTabIndex move the selector, and how the bar
 * draws with and without a backdrop. bar builds a fresh scene for each test and routes every
 * selection report into one list, so each test checks the exact order and count of reports.
 */
package com.TelsaTor.MibaGlass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 280 × 64 px bar at density 1: three tabs 90.7 px wide from x = 4, centred at x = 49, 140 and
 * 231, in a 56 px strip from y = 4.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MibaLiquidBottomTabsTest {
    private static final int BACK = Color.rgb(200, 100, 100);
    /**
     * Filled by the listener that bar installs; JUnit makes a new instance for each test, so the
     * list starts empty each time.
     */
    private final List<Integer> reported = new ArrayList<>();

    /** The bar, after a sibling when one is given, holding tabs labelled A, B and C. */
    private MibaLiquidBottomTabs bar(View before) {
        Activity activity = Screen.activity();
        FrameLayout root = Screen.show(new FrameLayout(activity), 280, 200);
        root.setBackgroundColor(BACK);
        if (before != null) root.addView(before, new FrameLayout.LayoutParams(280, 200));
        MibaLiquidBottomTabs tabs = new MibaLiquidBottomTabs(activity);
        root.addView(tabs, new FrameLayout.LayoutParams(280, 64));
        // Entries come in pairs, a name followed by an icon, with null meaning no icon.
        tabs.setTabs(new String[] {"A", null, "B", null, "C", null});
        tabs.setOnTabSelectedListener(reported::add);
        Screen.frames(100);
        return tabs;
    }

    private static TextView label(MibaLiquidBottomTabs tabs, int index) {
        ViewGroup tab = (ViewGroup) tabs.getChildAt(index);
        // The label is taken as the tab's last child, after any icon.
        return (TextView) tab.getChildAt(tab.getChildCount() - 1);
    }

    private static String labels(MibaLiquidBottomTabs tabs) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tabs.getTabsCount(); i++) text.append(label(tabs, i).getText());
        return text.toString();
    }

    /** Any table with length() and a 1-based get. */
    public static class Table {
        private final Object[] values;

        Table(Object... values) { this.values = values; }

        public int length() { return values.length; }

        /**
         * Keys are cast to Integer and treated as 1-based; a key of any other type throws
         * ClassCastException.
         */
        public Object get(Object key) { return values[(Integer) key - 1]; }
    }

    @Test
    public void setTabsReadsNamesAndIconsFromAnyTable() {
        MibaLiquidBottomTabs tabs = bar(null);
        assertEquals("ABC", labels(tabs));
        // The unreadable icon path still leaves tab B, and the trailing name without an icon slot
        // is dropped: five entries make two tabs.
        Object[] entries = {"A", null, "B", "/no/such.png", "trailing"};
        tabs.setTabs(entries);
        assertEquals("AB", labels(tabs));
        tabs.setTabs(Arrays.asList("X", null, "Y", null, "Z"));
        assertEquals("XY", labels(tabs));
        // The map mixes Integer and Long keys with empty-string icons, and the test expects keys 1
        // to 4 to be found either way, giving P and Q; key 5 is dropped like a trailing array
        // entry.
        Map<Object, Object> map = new HashMap<>();
        map.put(1, "P");
        map.put(2L, "");
        map.put(3, "Q");
        map.put(4L, "");
        map.put(5, "trailing");
        tabs.setTabs(map);
        assertEquals("PQ", labels(tabs));
        // Table is neither an array, a list nor a map, so this step covers reading through
        // length() and get alone.
        tabs.setTabs(new Table("M", null, "N", null, "O", null));
        assertEquals("MNO", labels(tabs));
        // A null table leaves no tabs.
        tabs.setTabs(null);
        assertEquals(0, tabs.getTabsCount());
    }

    @Test
    public void pngTabsComeFromAFileABitmapOrAResource() throws Exception {
        MibaLiquidBottomTabs tabs = bar(null);
        tabs.clearTabs();
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File png = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A missing file adds nothing and returns null; a readable PNG gives an ImageView 24 px
        // wide at density 1.
        assertNull(tabs.addPngTab("/no/such.png"));
        assertEquals(0, tabs.getTabsCount());
        ImageView icon = tabs.addPngTab(png.getPath());
        assertEquals(24, icon.getLayoutParams().width);
        assertNotNull(tabs.addPngTab(red));
        assertNotNull(tabs.addPngTabResource(android.R.drawable.ic_delete));
        // With an icon, addTabItem builds a column whose first child is the ImageView; "Work" with
        // a bitmap has two children, icon and label.
        MibaLiquidBottomTab item = tabs.addTabItem("Home", png.getPath());
        assertTrue(item.getChildAt(0) instanceof ImageView);
        assertEquals(2, tabs.addTabItem("Work", red).getChildCount());
        assertEquals(5, tabs.getTabsCount());

        // Index 4 is the last of the five tabs, so setTabPng succeeds there and turns that slot
        // into an ImageView; index 5 is past the end and returns false.
        assertTrue(tabs.setTabPng(4, png.getPath()));
        assertTrue(tabs.getChildAt(4) instanceof ImageView);
        assertFalse(tabs.setTabPng(5, png.getPath()));
        // After index 0 is removed, the red bitmap tab becomes index 0 and the "Home" column index
        // 2.
        tabs.removeTabAt(0);
        assertEquals(4, tabs.getTabsCount());
        assertTrue(tabs.getChildAt(0) instanceof ImageView);
        assertTrue(tabs.getChildAt(2) instanceof MibaLiquidBottomTab);
    }

    @Test
    public void tapOnATabSelectsAndReportsItOnce() {
        MibaLiquidBottomTabs tabs = bar(null);
        // x = 231 is the third tab's centre. A press progress above 0.5 after 100 frames shows the
        // selector pressing while it travels; once settled the position is exactly 2 and the press
        // is 0. Tapping the already selected tab adds no report.
        Screen.touch(tabs, MotionEvent.ACTION_DOWN, 231, 32);
        Screen.touch(tabs, MotionEvent.ACTION_UP, 231, 32);
        Screen.frames(100);
        assertTrue("the selector presses on its way", tabs.getPressProgress() > 0.5f);
        Screen.frames(2000);
        assertEquals(2, tabs.getSelectedTabIndex());
        assertEquals(2f, tabs.getAnimatedTabPosition(), 0f);
        assertEquals(0f, tabs.getPressProgress(), 0f);
        Screen.tap(tabs, 231, 32);
        assertEquals(List.of(2), reported);
    }

    @Test
    public void dragOfTheSelectorSnapsToTheNearestTab() {
        MibaLiquidBottomTabs tabs = bar(null);
        // The drag starts on the selected first tab at x = 49 and moves 100 px, so the position
        // follows as 100 / (272 / 3) ≈ 1.10 tabs. On release it snaps to the nearest tab, 1, and
        // reports once.
        Screen.touch(tabs, MotionEvent.ACTION_DOWN, 49, 32);
        Screen.touch(tabs, MotionEvent.ACTION_MOVE, 99, 32);
        Screen.touch(tabs, MotionEvent.ACTION_MOVE, 149, 32);
        Screen.frames(500);
        assertEquals(100f / (272f / 3f), tabs.getAnimatedTabPosition(), 0.01f);
        assertTrue(tabs.getPressProgress() > 0.99f);
        Screen.touch(tabs, MotionEvent.ACTION_UP, 149, 32);
        Screen.frames(2000);
        assertEquals(1, tabs.getSelectedTabIndex());
        assertEquals(1f, tabs.getAnimatedTabPosition(), 0f);
        assertEquals(0f, tabs.getPressProgress(), 0f);
        assertEquals(List.of(1), reported);
    }

    @Test
    public void setSelectedTabIndexAnimatesOrSnapsAndMayStayQuiet() {
        MibaLiquidBottomTabs tabs = bar(null);
        // Index 9 is past the three tabs and ends at 2. Both this snap and the animated move to 0
        // report, since programmatic notification has not been turned off yet.
        tabs.setSelectedTabIndex(9, false);
        assertEquals(2f, tabs.getAnimatedTabPosition(), 0f);
        tabs.setSelectedTabIndex(0);
        Screen.frames(50);
        assertTrue(tabs.getAnimatedTabPosition() > 0f && tabs.getAnimatedTabPosition() < 2f);
        Screen.frames(2000);
        assertEquals(0f, tabs.getAnimatedTabPosition(), 0f);
        assertEquals(List.of(2, 0), reported);

        // With programmatic notification off, neither an animated nor a snapped selection reports,
        // though the index still changes.
        tabs.setNotifyOnProgrammaticSelection(false);
        tabs.setSelectedTabIndex(2);
        tabs.setSelectedTabIndex(1, false);
        assertEquals(List.of(2, 0), reported);
        assertEquals(1, tabs.getSelectedTabIndex());

        // Removing the selected last tab moves the selection to the new last tab, index 1, and the
        // animated position ends there.
        tabs.setSelectedTabIndex(2, false);
        tabs.removeTabAt(2);
        Screen.frames(100);
        assertEquals(1, tabs.getSelectedTabIndex());
        assertEquals(1f, tabs.getAnimatedTabPosition(), 0f);
    }

    @Test
    public void drawsFlatWithoutABackdropAndGlassOverOne() {
        // Tab B's strip above its label: 40% of light grey over the backdrop.
        int flat = Screen.pixel(bar(null), 140, 8);
        // With BACK at 200, 100, red 220 and green 160 fit 0.6 × BACK + 0.4 × 250 in each channel.
        assertEquals(220, Color.red(flat), 2);
        assertEquals(160, Color.green(flat), 2);

        View backdrop = new View(Screen.activity());
        backdrop.setBackgroundColor(BACK);
        MibaLiquidBottomTabs tabs = bar(backdrop);
        int glass = Screen.pixel(tabs, 140, 8);
        // With a sibling before it the bar turns to glass, judged as in MibaGlassTest by red
        // exceeding green by more than 80.
        assertTrue("vivid glass", Color.red(glass) - Color.green(glass) > 80);

        Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // A set bitmap replaces the sibling as the glass source, so the sample turns blue.
        tabs.setGlassBitmap(blue);
        int onBlue = Screen.pixel(tabs, 140, 8);
        assertTrue(Color.blue(onBlue) - Color.red(onBlue) > 80);
    }

    @Test
    public void accentAndThemeRecolourLabels() {
        View backdrop = new View(Screen.activity());
        backdrop.setBackgroundColor(Color.WHITE);
        MibaLiquidBottomTabs tabs = bar(backdrop);
        // Over a white backdrop a red accent must show in the first slot, from x = 4, where the
        // selected tab is, while the second slot, from x = 95, stays near neutral.
        tabs.setAccentColor(Color.RED);
        assertTrue("the selected label", reddest(tabs, 4) > 100);
        assertTrue("the others keep their colour", reddest(tabs, 95) < 30);

        // The theme sets the unselected label's text colour: white for dark, black for light.
        tabs.setLightTheme(false);
        assertEquals(Color.WHITE, label(tabs, 1).getCurrentTextColor());
        tabs.setLightTheme(true);
        assertEquals(Color.BLACK, label(tabs, 1).getCurrentTextColor());
    }

    /** How much redder than green the reddest pixel of the tab slot from x = left is. */
    private static int reddest(MibaLiquidBottomTabs tabs, int left) {
        Bitmap screen = Screen.screenshot((Activity) tabs.getContext());
        int reddest = 0;
        // The scan covers the 56 px strip from y = 4 and a 90 px slot width from left.
        for (int y = 4; y < 60; y++) {
            for (int x = left; x < left + 90; x++) {
                int c = Screen.pixel(screen, tabs, x, y);
                reddest = Math.max(reddest, Color.red(c) - Color.green(c));
            }
        }
        return reddest;
    }

    @Test
    public void tabColumnPutsTwoDpAboveEveryChildButTheFirst() {
        // Three plain views added to the column get top margins 0, 2 and 2 at density 1; the
        // outline radius is 20, half the 40 px height, and clipping to the outline is on.
        MibaLiquidBottomTab tab = Screen.show(new MibaLiquidBottomTab(Screen.activity()), 80, 40);
        for (int i = 0; i < 3; i++) tab.addView(new View(tab.getContext()), new ViewGroup.LayoutParams(10, 10));
        int[] margins = new int[3];
        for (int i = 0; i < 3; i++) {
            margins[i] = ((LinearLayout.LayoutParams) tab.getChildAt(i).getLayoutParams()).topMargin;
        }
        assertEquals("[0, 2, 2]", Arrays.toString(margins));
        Outline outline = new Outline();
        tab.getOutlineProvider().getOutline(tab, outline);
        assertEquals(20f, outline.getRadius(), 0f);
        assertTrue(tab.getClipToOutline());
    }
}
