/*
 * Lays out a numeric keyboard as a 4-by-4 grid of 100x80 keys inside a 408x328 view, draws it
 * once, then taps chosen cells. It checks which label the click listener receives for each tap,
 * including a wide key, the DEL and INTRO keys and a tap outside the grid.
 */
package icg.es.redsystef.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumericKeyboardTest {

    /**
     * Each tap is a down followed by an up 30 px right and 30 px lower. For every tap here both
     * points stay in one cell, e.g. 258,18 then 288,48 are both in column 2 (x 208–308), row 0 (y
     * 8–88).
     */
    private static void tap(NumericKeyboard keyboard, float x, float y) {
        keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
    }

    @Test
    public void aTapAtAKeyCellDeliversThatKeysLabel() {
        NumericKeyboard keyboard = new NumericKeyboard(RuntimeEnvironment.getApplication(), null);
        keyboard.setSize(408, 328);
        keyboard.setButtonsSize(100, 80);
        keyboard.setFontSize(30);
        List<String> keys = new ArrayList<>();
        // Collects every label delivered, in tap order; a tap outside any key is recorded as null.
        keyboard.setOnSoftKeyClickedListener(keys::add);

        // The keyboard is drawn before any tap, so touches are resolved against a laid-out view.
        // The coordinates below add the 8 px left over after four 100 px columns (408) and four 80
        // px rows (328).
        keyboard.draw(new Canvas(Bitmap.createBitmap(408, 328, Bitmap.Config.ARGB_8888)));
        tap(keyboard, 8 + 250, 8 + 10);   // column 2, row 0
        tap(keyboard, 8 + 150, 8 + 250);  // column 1, row 3: the double-width key
        tap(keyboard, 8 + 250, 8 + 250);  // column 2, row 3
        tap(keyboard, 8 + 350, 8 + 10);   // column 3, row 0
        tap(keyboard, 8 + 350, 8 + 250);  // column 3, row 3
        tap(keyboard, 8 + 450, 8 + 10);   // outside the grid

        // Six taps give six entries. The second is "0" although it hit column 1, which shows that
        // the double-width key covers that column.
        assertEquals(java.util.Arrays.asList("9", "0", ".", "DEL", "INTRO", null), keys);
    }
}
