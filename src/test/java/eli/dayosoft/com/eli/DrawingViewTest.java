package eli.dayosoft.com.eli;

import android.animation.ValueAnimator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eli.dayosoft.com.eli.view.DrawingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of DrawingView and Stroke that the drawing jobs rest on and the job tests do not reach:
 * a cut inside a stroke, a saved drawing's timing read back, and playback pacing around rests,
 * frozen strokes and clear strokes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DrawingViewTest {

    @Test
    public void touchingDownInsideAStrokeCutsItThereAndDrawingGoesOn() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.drag(activity, 40, 60, 60, 60, 80, 60, 100, 60, 120, 60, 140, 60);
        AppTestSupport.drag(activity, 200, 180, 240, 180, 280, 180);
        activity.seekBar.setProgress(25);

        AppTestSupport.drag(activity, 100, 200, 140, 220, 180, 240);

        JSONArray strokes = activity.drawingView.toJson();
        assertEquals(2, strokes.length());
        int cut = strokes.getJSONObject(0).getJSONArray("line_strokes").length();
        assertTrue(cut > 0 && cut < 6);
        assertEquals(positions(strokes), activity.drawingView.getCount());
        assertEquals(100, activity.seekBar.getProgress());
        activity.seekBar.setProgress(0);
        activity.nextButton.performClick();
        activity.nextButton.performClick();
        assertEquals(100, activity.seekBar.getProgress());
    }

    @Test
    public void savedDrawingLoadsBackWithItsTiming() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        DrawingView view = activity.drawingView;
        JSONArray saved = recording();

        view.loadFromJson(saved);

        assertEquals(8, view.getCount());
        assertEquals(1000, view.sumDuration(false));
        assertEquals(400, view.sumDuration(true));
        JSONArray loaded = view.toJson();
        for (int i = 0; i < saved.length(); i++) {
            assertSamePoint(saved.getJSONObject(i), loaded.getJSONObject(i));
            JSONArray was = saved.getJSONObject(i).getJSONArray("line_strokes");
            JSONArray is = loaded.getJSONObject(i).getJSONArray("line_strokes");
            assertEquals(was.length(), is.length());
            for (int j = 0; j < was.length(); j++) {
                assertSamePoint(was.getJSONObject(j), is.getJSONObject(j));
            }
        }
    }

    /** Playback of the recording below over its 400 playable ms. */
    @Test
    public void playbackKeepsRestsBeforeTheirStrokeAndFrozenStrokesTakeNoTime() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        activity.drawingView.loadFromJson(recording());
        ValueAnimator playback = activity.drawingView.startPlayback(activity.drawingView.sumDuration(true));
        playback.pause();

        assertEquals(4, shownAt(playback, 0.3f));  // A, and the frozen B with it
        assertEquals(5, shownAt(playback, 0.6f));  // resting before the clear
        assertEquals(6, shownAt(playback, 0.85f)); // cleared, resting before C
        assertEquals(7, shownAt(playback, 0.99f)); // C drawn
    }

    private static int shownAt(ValueAnimator playback, float fraction) {
        playback.setCurrentFraction(fraction);
        return (Integer) playback.getAnimatedValue();
    }

    /**
     * Positions 0-2: A, 200 ms; 3-4: B, frozen, 600 ms; 5: a clear stroke after a 100 ms rest;
     * 6-7: C, after an 80 ms rest, 20 ms. Playable 400 ms, 1000 ms in all.
     */
    private static JSONArray recording() throws Exception {
        return new JSONArray()
                .put(stroke(0, 40, 60, false, 0, 100, 100))
                .put(stroke(0, 40, 120, true, 300, 300))
                .put(stroke(3, 0, 0, false, 100))
                .put(stroke(0, 200, 180, false, 80, 20));
    }

    /** One stroke as toJson writes it; delays are the root's, then each child's. */
    private static JSONObject stroke(int type, float x, float y, boolean frozen, long... delays) throws Exception {
        JSONArray children = new JSONArray();
        for (int i = 1; i < delays.length; i++) {
            children.put(point(0, x + 20 * i, y, frozen, delays[i]));
        }
        return point(type, x, y, frozen, delays[0]).put("line_strokes", children);
    }

    private static JSONObject point(int type, float x, float y, boolean frozen, long delay) throws Exception {
        return new JSONObject().put("type", type).put("startX", x).put("startY", y)
                .put("time_freeze", frozen).put("delay", delay).put("pressure", 1)
                .put("paint_color", 0xFF000000).put("paint_alpha", 255).put("stroke_width", 3)
                .put("line_strokes", new JSONArray());
    }

    private static void assertSamePoint(JSONObject was, JSONObject is) throws Exception {
        for (String key : new String[]{"type", "delay", "time_freeze", "startX", "startY"}) {
            assertEquals(key, was.get(key).toString(), is.get(key).toString());
        }
    }

    private static int positions(JSONArray strokes) throws Exception {
        int count = 0;
        for (int i = 0; i < strokes.length(); i++) {
            count += strokes.getJSONObject(i).getJSONArray("line_strokes").length() + 1;
        }
        return count;
    }
}
