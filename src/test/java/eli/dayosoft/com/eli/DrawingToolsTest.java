/*
 * Robolectric tests that drive MainActivity the way a user would and then check what it records
 * and draws. Each test starts the activity through AppTestSupport.startMain, feeds touch events to
 * the draw container, presses views and dialog buttons, and reads back the drawing view's JSON
 * export, the seek bar, button visibility and icons. What is on screen is checked by drawing the
 * view into a white bitmap and looking for dark pixels near a point. Touches use container
 * coordinates while the JSON and the bitmap use drawing-view coordinates, so expected positions
 * subtract the offset between the two. Tests that play animations pause the Choreographer first,
 * so playback advances only as frames() moves the looper clock.
 */
package eli.dayosoft.com.eli;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.view.ColorSelectView;
import eli.dayosoft.com.eli.view.LineWidthView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawing tools of the main screen: strokes, pen width and colour, pause, clear-stroke
 * pause, discard, playback in place and fullscreen, the timeline and zoom. Run landscape, as the
 * activity fixes its orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DrawingToolsTest {

    @Test
    public void dragRecordsATimedStrokeAndTapADot() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // Offset of the drawing view inside the touch container; a touch at container x 60 is
        // stored and drawn at 60 - o[0].
        int[] o = offset(activity);
        // A fresh start has nothing recorded; the first drag below is what must set the flag.
        assertFalse(activity.dirty);

        // Three points give a DOWN, two MOVEs and an UP at the last point, each after a 20 ms
        // sleep of the test clock.
        AppTestSupport.drag(activity, 60, 60, 100, 80, 140, 120);

        // These controls are asserted visible once the drawing has content.
        for (View control : new View[]{activity.seekBar, activity.playButton, activity.shareButton,
                activity.backButton, activity.nextButton}) {
            assertEquals(View.VISIBLE, control.getVisibility());
        }
        assertTrue(activity.dirty);

        // A single point is a DOWN and an UP at the same place, which the drawing records as a
        // separate stroke.
        AppTestSupport.drag(activity, 200, 50);
        JSONArray strokes = activity.drawingView.toJson();
        assertEquals(2, strokes.length());
        JSONObject line = strokes.getJSONObject(0);
        assertEquals(0, line.getInt("type"));
        // The stroke's root holds the DOWN position, shifted into drawing-view coordinates.
        assertEquals(60 - o[0], line.getDouble("startX"), 0);
        assertEquals(1, line.getDouble("pressure"), 0);
        JSONArray points = line.getJSONArray("line_strokes");
        // The two MOVEs and the UP become the three child points; the UP repeats the final
        // coordinate, so the third child has y 120 - o[1].
        assertEquals(3, points.length());
        assertEquals(120 - o[1], points.getJSONObject(2).getDouble("startY"), 0);
        for (int i = 0; i < points.length(); i++) {
            // Each child follows exactly one 20 ms sleep, so every recorded delay is exactly 20.
            assertEquals(20, points.getJSONObject(i).getLong("delay"));
            assertEquals(1, points.getJSONObject(i).getDouble("pressure"), 0);
        }
        JSONObject dot = strokes.getJSONObject(1);
        // Type 2 marks the tapped dot, as against type 0 for the dragged line.
        assertEquals(2, dot.getInt("type"));
        assertEquals(200 - o[0], dot.getDouble("startX"), 0);

        Bitmap shot = shot(activity);
        assertTrue(inked(shot, 100 - o[0], 80 - o[1]));
        assertTrue(inked(shot, 200 - o[0], 50 - o[1]));
        // A point on neither stroke stays white, so the ink is not simply everywhere.
        assertFalse(inked(shot, 200 - o[0], 120 - o[1]));
    }

    @Test
    public void widthButtonsSetThePenAndTheLinePickerChangesIt() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        LineWidthView width3 = (LineWidthView) activity.findViewById(R.id.line_width_3dp);
        LineWidthView width5 = (LineWidthView) activity.findViewById(R.id.line_width_5dp);

        // A first click on an unselected width selects it and changes the pen without opening a
        // dialog.
        width5.performClick();
        assertTrue(width5.isSelected());
        assertFalse(width3.isSelected());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, penWidth(activity), 0.01);

        // Clicking the button that is already selected opens the width picker instead.
        width5.performClick();
        SeekBar bar = (SeekBar) AppTestSupport.latestDialog().findViewById(R.id.seekerBar);
        // The picker's progress is four times the width in dp: 5 dp shows 20, and 40 below becomes
        // 10 dp, 80 becomes 20 dp.
        assertEquals(20, bar.getProgress());
        bar.setProgress(40);
        // Moving the bar updates the button and its stored value under the button's tag right
        // away, before any button of the dialog is pressed.
        assertEquals(10, width5.getStrokeWidthInDip());
        assertEquals(10, AppUtils.getLine(activity, (String) width5.getTag(), 0));
        AppTestSupport.press(AppTestSupport.POSITIVE);
        assertEquals(10, penWidth(activity), 0.01);

        // A long click opens the same picker, now starting from the stored 10 dp as progress 40.
        assertTrue(width5.performLongClick());
        bar = (SeekBar) AppTestSupport.latestDialog().findViewById(R.id.seekerBar);
        assertEquals(40, bar.getProgress());
        bar.setProgress(80);
        assertEquals(20, width5.getStrokeWidthInDip());
        // Cancelling undoes the 20 dp preview on the button and leaves the pen at 10.
        AppTestSupport.press(AppTestSupport.NEGATIVE);
        assertEquals(10, width5.getStrokeWidthInDip());
        assertEquals(10, penWidth(activity), 0.01);

        // A second activity reads the stored width back, so the change outlives the first
        // instance.
        MainActivity restarted = AppTestSupport.start(AppTestSupport.launchIntent()).get();
        assertEquals(10, ((LineWidthView) restarted.findViewById(R.id.line_width_5dp)).getStrokeWidthInDip());
    }

    @Test
    public void colourSlotsSetThePenAndThePickerStoresTheColour() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        ColorSelectView slot1 = (ColorSelectView) activity.findViewById(R.id.color_slot_1);
        ColorSelectView slot2 = (ColorSelectView) activity.findViewById(R.id.color_slot_2);
        ColorSelectView slot3 = (ColorSelectView) activity.findViewById(R.id.color_slot_3);

        // Slot 2 starts out red, and a first click only selects it.
        slot2.performClick();
        assertTrue(slot2.isSelected());
        assertFalse(slot1.isSelected());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Color.RED, penColour(activity));

        // A second click on the selected slot opens the colour picker; confirming stores blue for
        // the slot and sets the pen.
        slot2.performClick();
        pickColour(Color.BLUE, AppTestSupport.POSITIVE);
        assertEquals(Color.BLUE, slot2.getCurrentColor());
        assertEquals(Color.BLUE, AppUtils.getColor(activity, (String) slot2.getTag(), 0));
        assertEquals(Color.BLUE, penColour(activity));

        // A long click on an unselected slot stores its colour but, as asserted, leaves the pen on
        // the selected slot's blue.
        assertTrue(slot3.performLongClick());
        pickColour(Color.GREEN, AppTestSupport.POSITIVE);
        assertEquals(Color.GREEN, AppUtils.getColor(activity, (String) slot3.getTag(), 0));
        assertEquals(Color.BLUE, penColour(activity));

        assertTrue(slot2.performLongClick());
        // The picker is set to yellow but cancelled, so slot, stored value and pen all stay blue.
        pickColour(Color.YELLOW, AppTestSupport.NEGATIVE);
        assertEquals(Color.BLUE, slot2.getCurrentColor());
        assertEquals(Color.BLUE, AppUtils.getColor(activity, (String) slot2.getTag(), 0));
        assertEquals(Color.BLUE, penColour(activity));
    }

    @Test
    public void pauseFreezesTheTimeOfWhatIsDrawnMeanwhile() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // Turns the pause prompt back on after startMain marked it shown, so the click below opens
        // a dialog and time freezes only on its positive button.
        AppUtils.setBooleanPref(activity, "pause_record_first_time", true);
        AppTestSupport.drag(activity, 40, 40, 80, 40, 120, 40);
        // sumDuration(true) leaves out frozen time, sumDuration(false) counts it; this is the
        // playable time of the first stroke.
        int before = activity.drawingView.sumDuration(true);

        activity.pauseButton.performClick();
        assertFalse(activity.drawingView.isTimeFrozen());
        AppTestSupport.press(AppTestSupport.POSITIVE);
        assertTrue(activity.drawingView.isTimeFrozen());
        assertEquals(R.drawable.ic_checkbox_blank_circle_black_18dp, icon(activity.pauseButton));

        // Drawn while frozen, this second stroke carries the frozen flag on its root and its
        // children.
        AppTestSupport.drag(activity, 40, 100, 80, 100, 120, 100);
        JSONObject frozen = activity.drawingView.toJson().getJSONObject(1);
        assertTrue(frozen.getBoolean("time_freeze"));
        assertTrue(frozen.getJSONArray("line_strokes").getJSONObject(0).getBoolean("time_freeze"));
        assertEquals(before, activity.drawingView.sumDuration(true));
        // The frozen stroke adds recorded time but no playable time.
        assertTrue(activity.drawingView.sumDuration(false) > before);

        // The second click unfreezes at once; no dialog is pressed here.
        activity.pauseButton.performClick();
        assertFalse(activity.drawingView.isTimeFrozen());
        assertEquals(R.drawable.ic_checkbox_blank_circle, icon(activity.pauseButton));
        AppTestSupport.drag(activity, 40, 160, 80, 160);
        assertFalse(activity.drawingView.toJson().getJSONObject(2).getBoolean("time_freeze"));
        // The unfrozen third stroke adds playable time again.
        assertTrue(activity.drawingView.sumDuration(true) > before);
    }

    @Test
    public void clearStrokeAddsADelayThatClearsTheCanvasInPlayback() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // Turns the clear-stroke prompt back on, so the first click opens a dialog.
        AppUtils.setBooleanPref(activity, "first_time_clear_stroke", true);
        int[] o = offset(activity);
        View clear = activity.findViewById(R.id.button_clear_stroke);
        AppTestSupport.drag(activity, 40, 40, 80, 60, 120, 80);

        clear.performClick();
        // While that dialog is open no clear stroke has been added yet.
        assertEquals(1, activity.drawingView.toJson().length());
        AppTestSupport.press(AppTestSupport.POSITIVE);
        AppTestSupport.drag(activity, 200, 150, 240, 170, 280, 190);
        // Moving away and back makes the seek bar report a change at 100, since setting the value
        // it already holds reports none.
        activity.seekBar.setProgress(50);
        activity.seekBar.setProgress(100);
        Bitmap shot = shot(activity);
        // At the end of the timeline the stroke before the clear is wiped and only the later
        // stroke shows.
        assertFalse(inked(shot, 80 - o[0], 60 - o[1]));
        assertTrue(inked(shot, 240 - o[0], 170 - o[1]));

        setClearDuration(clear, "250");
        // Text that is not a number is given after "250"; the delay asserted below is still 250,
        // so it did not replace the stored duration.
        setClearDuration(clear, "a quarter second");
        assertEquals(3, activity.drawingView.toJson().length());
        // This time no dialog appears, and the clear stroke is appended directly with the new
        // duration.
        clear.performClick();
        JSONArray strokes = activity.drawingView.toJson();
        assertEquals(3, strokes.getJSONObject(1).getInt("type"));
        // The first clear stroke kept the 100 ms it was recorded with; only the later one uses
        // 250.
        assertEquals(100, strokes.getJSONObject(1).getLong("delay"));
        assertEquals(3, strokes.getJSONObject(3).getInt("type"));
        assertEquals(250, strokes.getJSONObject(3).getLong("delay"));
    }

    @Test
    public void eraseAsksAndDiscardEmptiesTheDrawing() {
        MainActivity activity = AppTestSupport.startMain();
        View erase = activity.findViewById(R.id.button_erase);
        AppTestSupport.drag(activity, 40, 40, 80, 60, 120, 80);
        int count = activity.drawingView.getCount();

        erase.performClick();
        // Declining the prompt leaves every position and the controls in place.
        AppTestSupport.press(AppTestSupport.NEGATIVE);
        assertEquals(count, activity.drawingView.getCount());
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());

        erase.performClick();
        // Confirming removes all positions, hides the timeline controls and leaves the canvas
        // blank.
        AppTestSupport.press(AppTestSupport.POSITIVE);
        assertEquals(0, activity.drawingView.getCount());
        assertEquals(0, activity.drawingView.toJson().length());
        for (View control : new View[]{activity.seekBar, activity.playButton, activity.shareButton,
                activity.backButton, activity.nextButton}) {
            assertEquals(View.GONE, control.getVisibility());
        }
        assertFalse(inked(shot(activity), 80 - offset(activity)[0], 60 - offset(activity)[1]));
    }

    @Test
    public void playAnimatesTheDrawingOverItsRecordedTime() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // Turns the playback prompt back on, so the first play click waits for a dialog.
        AppUtils.setBooleanPref(activity, "playback_first_time", true);
        // With the Choreographer paused the playback animator moves only as the looper clock is
        // advanced.
        ShadowChoreographer.setPaused(true);
        drawTwoStrokes(activity);
        int total = activity.drawingView.sumDuration(true);

        activity.playButton.performClick();
        // No animator exists until the prompt is confirmed.
        assertNull(activity.playbackAnimator);
        AppTestSupport.advance(20);
        AppTestSupport.press(AppTestSupport.POSITIVE);
        assertNotNull(activity.playbackAnimator);
        // The animation runs exactly the playable time of the drawing.
        assertEquals(total, activity.playbackAnimator.getDuration());

        // A takes the first 100 ms, then the recorded rest of over 200 ms comes before B.
        frames(total / 2);
        assertShows(activity, true, false);
        int progress = activity.seekBar.getProgress();
        assertTrue(progress > 0 && progress < 100);

        // A click during playback stops it and drops the animator.
        activity.playButton.performClick();
        assertNull(activity.playbackAnimator);
        assertEquals(R.drawable.ic_pause_black_24dp, icon(activity.playButton));
        frames(total);
        // While stopped, advancing time leaves the seek bar where it was.
        assertEquals(progress, activity.seekBar.getProgress());
        assertShows(activity, true, false);

        // A further click plays on; after more than the total time the animator is gone, the icon
        // shows replay and both strokes are drawn.
        activity.playButton.performClick();
        frames(total + 100);
        assertNull(activity.playbackAnimator);
        assertEquals(R.drawable.ic_replay_black_24dp, icon(activity.playButton));
        assertEquals(100, activity.seekBar.getProgress());
        assertShows(activity, true, true);
    }

    @Test
    public void timelineScrubsStepsAndCutsWhereDrawingGoesOn() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        int[] o = offset(activity);
        drawTwoStrokes(activity);

        activity.seekBar.setProgress(0);
        // At 0 nothing of stroke A is drawn; at 10 its first part around x 50 is, but B is not.
        assertFalse(inked(shot(activity), 60 - o[0], 60 - o[1]));
        activity.seekBar.setProgress(10);
        assertTrue(inked(shot(activity), 50 - o[0], 60 - o[1]));
        assertFalse(inked(shot(activity), 260 - o[0], 180 - o[1]));

        // Next jumps to the point between the strokes, strictly after 10 and before the end.
        activity.nextButton.performClick();
        assertShows(activity, true, false);
        int betweenStrokes = activity.seekBar.getProgress();
        assertTrue(betweenStrokes > 10 && betweenStrokes < 100);
        activity.nextButton.performClick();
        assertShows(activity, true, true);
        assertEquals(100, activity.seekBar.getProgress());
        // Back returns to the same point between the strokes.
        activity.backButton.performClick();
        assertShows(activity, true, false);
        assertEquals(betweenStrokes, activity.seekBar.getProgress());

        // Drawing while the seek bar sits between the strokes cuts away B and appends the new
        // stroke.
        AppTestSupport.drag(activity, 100, 200, 140, 220, 180, 240);
        JSONArray strokes = activity.drawingView.toJson();
        assertEquals(100 - o[0], strokes.getJSONObject(strokes.length() - 1).getDouble("startX"), 0);
        assertShows(activity, true, false);
        int kept = 0;
        for (int i = 0; i < strokes.length(); i++) {
            // Each stroke counts its root plus its children; the view's count must match, so no
            // cut positions remain.
            kept += strokes.getJSONObject(i).getJSONArray("line_strokes").length() + 1;
        }
        assertEquals(kept, activity.drawingView.getCount());

        activity.seekBar.setProgress(0);
        // Three steps from 0 reach the end, which shows A and the new stroke but no longer B.
        activity.nextButton.performClick();
        activity.nextButton.performClick();
        activity.nextButton.performClick();
        assertEquals(100, activity.seekBar.getProgress());
        assertShows(activity, true, false);
        assertTrue(inked(shot(activity), 140 - o[0], 220 - o[1]));
    }

    @Test
    public void longPressOnPlaySavesAndPlaysFullscreen() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        drawTwoStrokes(activity);

        // A long press saves the project and starts PlayActivity instead of playing in place.
        assertTrue(activity.playButton.performLongClick());
        Intent play = waitForStartedActivity(activity);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        AnimationProject saved = AppUtils.loadProject(activity);
        assertEquals(activity.drawingView.toJson().toString(), saved.getDrawing().toString());
        // Both the stroke JSON and the drawing view's width are saved.
        assertEquals(activity.drawingView.getKnownWidth(), saved.getWidth());

        // Paused before the player is built, so its playback also advances only through frames().
        ShadowChoreographer.setPaused(true);
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        AppTestSupport.advance(20);
        int points = player.drawingView.getCount();
        // The player holds the same number of positions as the drawing it was started from.
        assertEquals(activity.drawingView.getCount(), points);
        frames(100);
        // After 100 ms the last point of the last stroke is not yet drawn; after another 1000 ms
        // it is.
        assertFalse(inked(shot(player.drawingView), lastPoint(player)));
        frames(1000);
        assertTrue(inked(shot(player.drawingView), lastPoint(player)));
        assertFalse(player.isFinishing());
        // The finish comes from a java.util.Timer thread, after one second of real time.
        long ended = System.currentTimeMillis();
        // Keeps pumping frames until the player finishes, giving up after five seconds of wall
        // time.
        while (!player.isFinishing() && System.currentTimeMillis() < ended + 5000) {
            frames(16);
        }
        assertTrue(player.isFinishing());
        // The finish must not come at once but after more than half a second of wall time.
        assertTrue(System.currentTimeMillis() - ended > 500);

        // A second player started from the same intent is tapped in the middle of its window and
        // must finish on that tap.
        PlayActivity tapped = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        frames(100);
        View screen = tapped.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void zoomModePansScalesAndFitsWithoutDrawing() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.drag(activity, 100, 100, 140, 110, 180, 120);
        int count = activity.drawingView.getCount();
        View left = activity.findViewById(R.id.left_container);
        View bottom = activity.findViewById(R.id.bottom_container);

        // Zoom mode hides the tool panels and shows the zoom controls.
        activity.findViewById(R.id.button_zoom).performClick();
        assertTrue(activity.zoomMode);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomControlPanel).getVisibility());

        float minX = activity.drawingView.getMinEventX();
        float minY = activity.drawingView.getMinEventY();
        // In zoom mode a drag from (60, 60) to (120, 90) pans the drawing by 60 and 30 and records
        // nothing.
        AppTestSupport.drag(activity, 60, 60, 80, 70, 100, 80, 120, 90);
        assertEquals(count, activity.drawingView.getCount());
        assertEquals(minX + 60, activity.drawingView.getMinEventX(), 0.5);
        assertEquals(minY + 30, activity.drawingView.getMinEventY(), 0.5);

        float span = activity.drawingView.getMaxEventX() - activity.drawingView.getMinEventX();
        // Fingers centred at (167, 130) spread from 180 px apart to 300 px apart; the asserted
        // growth of the span needs only more than 1%.
        pinch(activity, 167, 130, 90, 150);
        assertTrue(activity.drawingView.getMaxEventX() - activity.drawingView.getMinEventX() > span * 1.01f);
        assertEquals(count, activity.drawingView.getCount());

        // Fitting scales the drawing to the view's width within 1 px and keeps it inside the view.
        activity.findViewById(R.id.zoomFitDrawingToContainerButton).performClick();
        float fitted = activity.drawingView.getMaxEventX() - activity.drawingView.getMinEventX();
        assertEquals(activity.drawingView.getWidth(), fitted, 1);
        assertTrue(activity.drawingView.getMinEventX() >= 0);
        assertTrue(activity.drawingView.getMaxEventY() <= activity.drawingView.getHeight());

        activity.findViewById(R.id.leaveZoomButton).performClick();
        assertFalse(activity.zoomMode);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // After leaving zoom mode a drag records positions again.
        AppTestSupport.drag(activity, 60, 200, 100, 210);
        assertTrue(activity.drawingView.getCount() > count);
    }

    // --- steps shared by the tests above ---

    /** Stroke A near the top left, then after a short rest stroke B near the bottom right. */
    private static void drawTwoStrokes(MainActivity activity) {
        // Stroke A: DOWN, four MOVEs and an UP along y 60, five 20 ms sleeps, so it ends at x 120
        // after 100 ms.
        AppTestSupport.drag(activity, 40, 60, 60, 60, 80, 60, 100, 60, 120, 60);
        // Rest between the strokes, recorded as part of the time before B.
        SystemClock.sleep(200);
        // Stroke B along y 180 from x 200 to 280, far enough from A for assertShows to tell them
        // apart.
        AppTestSupport.drag(activity, 200, 180, 220, 180, 240, 180, 260, 180, 280, 180);
    }

    /**
     * Lets the given time pass frame by frame: with the Choreographer paused each step of the
     * clock runs one frame, as a display does.
     */
    private static void frames(long millis) {
        // Rounds up to whole 16 ms frames: 100 ms runs 7 steps, 112 ms in all.
        for (long t = 0; t < millis; t += 16) {
            AppTestSupport.advance(16);
        }
    }

    private static void assertShows(MainActivity activity, boolean first, boolean second) {
        int[] o = offset(activity);
        Bitmap shot = shot(activity);
        // (100, 60) lies on stroke A and (260, 180) on stroke B from drawTwoStrokes.
        assertEquals(first, inked(shot, 100 - o[0], 60 - o[1]));
        assertEquals(second, inked(shot, 260 - o[0], 180 - o[1]));
    }

    /** Width in dp that a new stroke records; the stroke is removed again. */
    private static double penWidth(MainActivity activity) throws Exception {
        return newStroke(activity).getDouble("stroke_width");
    }

    private static int penColour(MainActivity activity) throws Exception {
        return newStroke(activity).getInt("paint_color");
    }

    private static JSONObject newStroke(MainActivity activity) throws Exception {
        // The drawing before the probe stroke, restored afterwards.
        JSONArray before = activity.drawingView.toJson();
        // A short two-point drag; the probe is the last stroke in the export.
        AppTestSupport.drag(activity, 30, 30, 60, 45);
        JSONArray after = activity.drawingView.toJson();
        JSONObject stroke = after.getJSONObject(after.length() - 1);
        // Loading the snapshot back removes the probe, so later assertions see only the test's own
        // strokes.
        activity.drawingView.loadFromJson(before);
        return stroke;
    }

    private static void pickColour(int colour, int button) {
        // The colour is set on this dialog's picker and the button is pressed on the same dialog.
        AlertDialog dialog = AppTestSupport.latestDialog();
        ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.picker);
        picker.setColor(colour);
        AppTestSupport.press(dialog, button);
    }

    /** Holds the clear-stroke button down past the long-press timeout, then lets go. */
    private static void setClearDuration(View clearButton, String text) {
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share the down time and the point (5, 5) inside the button.
        clearButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the looper, not sleeping, lets the posted long-press check run before the UP.
        AppTestSupport.advance(800);
        clearButton.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        // The dialog is the one the long press opened.
        AlertDialog dialog = AppTestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.duration_field)).setText(text);
        AppTestSupport.press(dialog, AppTestSupport.POSITIVE);
    }

    private static Intent waitForStartedActivity(MainActivity activity) {
        // Polls the looper until a started activity is recorded, failing the assertNotNull after
        // five seconds of wall time.
        long deadline = System.currentTimeMillis() + 5000;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }

    /** Two fingers on a horizontal line through (x, y), spreading from one span to the other. */
    private static void pinch(MainActivity activity, float x, float y, float fromHalf, float toHalf) {
        View container = activity.findViewById(R.id.draw_container);
        long down = SystemClock.uptimeMillis();
        // One finger goes down first, at x - fromHalf, then the second joins as pointer index 1.
        container.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_DOWN, 1, x, y, fromHalf));
        container.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromHalf));
        // The half distance grows in steps of 10 up to toHalf inclusive: 90 to 150 gives six
        // moves, at 100 through 150.
        for (float half = fromHalf + 10; half <= toHalf; half += 10) {
            SystemClock.sleep(20);
            container.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 2, x, y, half));
        }
        // The second finger lifts first, then the last pointer with a plain UP.
        container.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toHalf));
        container.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_UP, 1, x, y, toHalf));
        ShadowLooper.idleMainLooper();
    }

    private static MotionEvent twoFingers(long down, int action, int count, float x, float y, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at x - half and pointer 1 at x + half on the same y, so they are 2 ×
            // half apart; with one pointer only the left one exists.
            coords[i].x = i == 0 ? x - half : x + half;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Source is the touchscreen; meta state, buttons, device, edge flags and flags are 0 and
        // precision is 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Canvas position of the drawing view relative to the touch container. */
    private static int[] offset(MainActivity activity) {
        int[] view = new int[2];
        int[] container = new int[2];
        activity.drawingView.getLocationOnScreen(view);
        activity.findViewById(R.id.draw_container).getLocationOnScreen(container);
        // The difference of the two screen positions maps container coordinates to drawing-view
        // coordinates.
        return new int[]{view[0] - container[0], view[1] - container[1]};
    }

    private static Bitmap shot(MainActivity activity) {
        return shot(activity.drawingView);
    }

    private static Bitmap shot(View view) {
        // Sized to the view and filled white, so any pixel the view does not paint reads as white.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a dark pixel lies within 2 px of (x, y). */
    private static boolean inked(Bitmap bitmap, float x, float y) {
        // Scans a 5 by 5 window around the point and skips pixels outside the bitmap; only the red
        // channel is tested, so ink counts when its red is below 128.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int px = (int) x + dx;
                int py = (int) y + dy;
                if (px >= 0 && py >= 0 && px < bitmap.getWidth() && py < bitmap.getHeight()
                        && Color.red(bitmap.getPixel(px, py)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inked(Bitmap bitmap, float[] point) {
        return inked(bitmap, point[0], point[1]);
    }

    /** The last point of the last stroke, as the player's view holds it after fitting. */
    private static float[] lastPoint(PlayActivity player) throws Exception {
        // Read from the player's own view, so the point is where the player holds it after
        // fitting.
        JSONArray strokes = player.drawingView.toJson();
        JSONArray points = strokes.getJSONObject(strokes.length() - 1).getJSONArray("line_strokes");
        JSONObject last = points.getJSONObject(points.length() - 1);
        return new float[]{(float) last.getDouble("startX"), (float) last.getDouble("startY")};
    }

    private static int icon(ImageButton button) {
        // The resource id the button's drawable was created from, as Robolectric records it.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
