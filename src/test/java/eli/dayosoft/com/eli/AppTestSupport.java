package eli.dayosoft.com.eli;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import eli.dayosoft.com.eli.export.AppUtils;

/**
 * Shared steps of the tests: start MainActivity as the launcher does, draw on its canvas with
 * touch events, and press the buttons of the dialog on top.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Clears every one-time flag, as after the first run and its hints. */
    static void markHintsShown() {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setFirstTime(context, false);
        AppUtils.markInstructionsShown(context);
        AppUtils.markPlaybackShown(context);
        AppUtils.markPauseRecordShown(context);
        AppUtils.markClearStrokeShown(context);
    }

    static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** A later run: hints marked, started from the launcher. */
    static MainActivity startMain() {
        markHintsShown();
        return start(launchIntent()).get();
    }

    /**
     * Drags over the canvas container through the given points (container coordinates), one
     * 20 ms step apart; a single point is a tap.
     */
    static void drag(MainActivity activity, float... xy) {
        View container = activity.findViewById(R.id.draw_container);
        long down = SystemClock.uptimeMillis();
        touch(container, down, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            SystemClock.sleep(20);
            touch(container, down, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        SystemClock.sleep(20);
        touch(container, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View container, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the main looper run for the given time, so animators and posted work advance. */
    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE and the like) of the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}
