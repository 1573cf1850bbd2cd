/*
 * Launches MainActivity through the launch intent and checks what lasts between runs. A first
 * launch without marked hints plays a one-second intro in PlayActivity and shows an instructions
 * dialog whose positive button clears both first-run flags. Later launches and a recreate must
 * restore strokes, file name, save options and canvas size.
 */
package eli.dayosoft.com.eli;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import eli.dayosoft.com.eli.export.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the saved state, through MainActivity as the launcher starts it (landscape, as it asks). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest {

    @Test
    public void firstRunPlaysTheIntroAndShowsTheInstructions() throws Exception {
        // No hints are marked here, so the app sees a first run; the intro is checked through the
        // next started activity rather than on screen.
        MainActivity activity = AppTestSupport.start(AppTestSupport.launchIntent()).get();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1000, play.getIntExtra("lengthInMillis", 0));
        assertTrue(play.getStringExtra("project").contains("line_strokes"));

        AlertDialog instructions = AppTestSupport.latestDialog();
        assertTrue(instructions.isShowing());
        // Both flags are read after the press, so dismissing the dialog is what clears them.
        AppTestSupport.press(instructions, AppTestSupport.POSITIVE);
        assertFalse(AppUtils.isFirstTime(activity));
        assertFalse(AppUtils.isInstructionsShown(activity));
    }

    @Test
    public void laterRunsShowTheDrawingAndFileStateSavedBefore() {
        ActivityController<MainActivity> controller = AppTestSupport.start(launchAfterHints());
        MainActivity first = controller.get();
        // Two strokes, of three and two points, give the saved drawing more than one stroke to
        // round-trip.
        AppTestSupport.drag(first, 100, 100, 150, 120, 200, 160);
        AppTestSupport.drag(first, 40, 200, 60, 230);
        first.currentFileName = "/sdcard/walk.gffz";
        String strokes = first.drawingView.toJson().toString();
        // Dialogs from the first session are cleared so latestDialog below can only return the one
        // the later activity opens.
        ShadowDialog.reset();

        MainActivity later = null;
        // Three destroy-and-launch cycles check that the state survives repeated restarts, not
        // just the first reload.
        for (int run = 0; run < 3; run++) {
            controller.pause().stop().destroy();
            controller = AppTestSupport.start(AppTestSupport.launchIntent());
            later = controller.get();
            assertEquals(strokes, later.drawingView.toJson().toString());
        }

        // A null next activity shows the intro is not replayed once the first run is over.
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals(View.VISIBLE, later.seekBar.getVisibility());
        later.findViewById(R.id.button_saveopen).performClick();
        AlertDialog options = AppTestSupport.latestDialog();
        // An enabled save and a visible save-as mean the restored file name, not just the strokes,
        // reached the options dialog.
        assertTrue(options.findViewById(R.id.save_button).isEnabled());
        assertEquals(View.VISIBLE, options.findViewById(R.id.saveas_button).getVisibility());
        assertEquals("/sdcard/walk.gffz", later.currentFileName);
    }

    @Test
    public void recreatedActivityKeepsStrokesAndSize() {
        ActivityController<MainActivity> controller = AppTestSupport.start(launchAfterHints());
        MainActivity activity = controller.get();
        AppTestSupport.drag(activity, 50, 50, 90, 70, 120, 130);
        AppTestSupport.drag(activity, 200, 40);
        String strokes = activity.drawingView.toJson().toString();
        int width = activity.drawingView.getCanvasWidth();
        int height = activity.drawingView.getCanvasHeight();

        controller.recreate();
        MainActivity recreated = controller.get();
        AppTestSupport.advance(100);

        assertNotNull(recreated.drawingView);
        assertEquals(strokes, recreated.drawingView.toJson().toString());
        assertEquals(width, recreated.drawingView.getCanvasWidth());
        assertEquals(height, recreated.drawingView.getCanvasHeight());
        // Positive sizes keep the equalities above from passing on a zero-by-zero canvas.
        assertTrue(width > 0 && height > 0);
    }

    private static Intent launchAfterHints() {
        // Hints are marked before the intent is built so the activity starts past the first-run
        // path.
        AppTestSupport.markHintsShown();
        return AppTestSupport.launchIntent();
    }
}
