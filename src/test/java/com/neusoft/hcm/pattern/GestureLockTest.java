/*
 * Tests setting the gesture lock from MoreActivity's lock row and turning it off again, with real
 * touch input on the laid-out LockPatternView. The row starts the create screen or the unlock
 * screen depending on the "isSet" flag in the "isLock" preferences, always with the "fromSet"
 * extra. Drawn patterns are checked through the screens' prompt text, the flag and
 * HCMMainApplication's LockPatternUtils. Cells are numbered 0 to 8, row by row.
 */
package com.neusoft.hcm.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.activity.MoreActivity;
import com.neusoft.hcm.wav.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8 and 9: setting the gesture lock from the settings screen and turning it off again. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    /** An L: down the left column, then along the bottom row (cell = row * 3 + column). */
    private static final int[] PATTERN = {0, 3, 6, 7, 8};

    /**
     * MoreActivity reads these colours when it starts, so they are written before any test opens
     * it.
     */
    @Before
    public void signedIn() {
        // The title bar colours that sign-in stores, which the settings screen reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("setService", Context.MODE_PRIVATE).edit()
                .putString("colorCode", "3A7BD5").putString("backColorCode", "FFFFFF")
                .putString("titleTextColorCode", "FFFFFF").commit();
    }

    private static SharedPreferences isLock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("isLock", Context.MODE_PRIVATE);
    }

    /** Taps the settings screen's lock row and starts the gesture screen it asks for. */
    private static Activity openFromSettingsRow(Class<? extends Activity> expected) {
        // Built without an intent or a server, since the lock row needs neither.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.isLockPattern).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Both gesture screens are expected to be opened with "fromSet" set to true from this row,
        // and when they finish they return to MoreActivity.
        assertTrue(next.getBooleanExtra("fromSet", false));
        // The intent the row started is passed on as is, so the gesture screen gets the same
        // extras.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Drags a finger over the given cells of the real view: down on the first, moves, up on the last. */
    private static void draw(LockPatternView view, int... cells) {
        // The view must have been laid out by setup(); with zero size every point would land at
        // 0,0.
        assertTrue(view.getWidth() > 0);
        // One down time shared by all events marks them as a single gesture.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Aims at the middle of the cell's column and row. For a 300×300 view, cell 7 (row 2,
            // column 1) gives x = 100 × 1.5 = 150 and y = 100 × 2.5 = 250.
            float x = view.getWidth() / 3f * (cells[i] % 3 + 0.5f);
            float y = view.getHeight() / 3f * (cells[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart; the up comes 5 ms after the last move, at the same point.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static List<LockPatternView.Cell> cells(int... indexes) {
        List<LockPatternView.Cell> pattern = new ArrayList<LockPatternView.Cell>();
        for (int index : indexes) {
            // Cell takes (row, column), so cell 7 becomes (2, 1), matching the layout used by
            // draw.
            pattern.add(new LockPatternView.Cell(index / 3, index % 3));
        }
        return pattern;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void drawingTheSamePatternTwiceSetsTheLock() {
        Activity create = openFromSettingsRow(CreateGesturePasswordActivity.class);
        LockPatternView view = (LockPatternView) create.findViewById(R.id.gesturepwd_create_lockview);

        // Three cells are too few for a pattern.
        draw(view, 0, 1, 2);
        assertEquals(create.getString(R.string.lockpattern_recording_incorrect_too_short), text(create, R.id.gesturepwd_create_text));
        // The first valid pattern is only remembered; the screen then asks for it again.
        draw(view, PATTERN);
        assertEquals(create.getString(R.string.lockpattern_need_to_confirm), text(create, R.id.gesturepwd_create_text));
        // A different second pattern is refused, and nothing is saved yet.
        draw(view, 0, 3, 6, 7);
        assertEquals(create.getString(R.string.lockpattern_confirm_mismatch), text(create, R.id.gesturepwd_create_text));
        assertFalse(isLock().getBoolean("isSet", false));
        // Drawing the same five cells again saves the pattern, sets the flag and returns to
        // settings.
        draw(view, PATTERN);

        assertTrue(isLock().getBoolean("isSet", false));
        assertTrue(HCMMainApplication.getInstance().getLockPatternUtils().checkPattern(cells(PATTERN)));
        assertEquals(MoreActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertTrue(create.isFinishing());
    }

    @Test
    public void onlyTheRightPatternTurnsTheLockOff() {
        // Stores the pattern and sets the flag directly, so the row opens the unlock screen.
        HCMMainApplication.getInstance().getLockPatternUtils().saveLockPattern(cells(PATTERN));
        isLock().edit().putBoolean("isSet", true).commit();
        Activity unlock = openFromSettingsRow(UnlockGesturePasswordActivity.class);
        LockPatternView view = (LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview);

        // The same cells in reverse order count as wrong, because the order of cells matters.
        draw(view, 8, 7, 6, 3, 0);
        assertEquals(unlock.getString(R.string.lockpattern_need_to_unlock_wrong), text(unlock, R.id.gesturepwd_unlock_text));
        assertTrue(isLock().getBoolean("isSet", false));
        assertFalse(unlock.isFinishing());

        draw(view, PATTERN);
        // The right pattern clears the flag and removes the saved pattern, so checking it
        // afterwards fails.
        assertFalse(isLock().getBoolean("isSet", true));
        assertFalse(HCMMainApplication.getInstance().getLockPatternUtils().checkPattern(cells(PATTERN)));
        assertEquals(MoreActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unlock.isFinishing());
    }
}
