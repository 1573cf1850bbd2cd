/*
 * Checks Encoder's sizing: applyPreset maps indices 0 to 4 onto fixed sizes and leaves others
 * untouched, and fitToBounds scales a drawing in place at its aspect ratio, returning the fitted
 * size.
 */
package eli.dayosoft.com.eli.export;

import android.content.Context;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.view.DrawingView;

import static org.junit.Assert.assertEquals;

/** The encoder's size rules the encode jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    @Test
    public void presetsGiveTheSettingsSizesAndAnUnknownIndexKeepsTheSize() {
        int[][] sizes = {{320, 320}, {640, 480}, {800, 600}, {1280, 720}, {1920, 1080}};
        Encoder.EncodeOptions options = new Encoder.EncodeOptions();
        for (int i = 0; i < sizes.length; i++) {
            Encoder.applyPreset(i, options);
            assertEquals("preset " + i, sizes[i][0] + "x" + sizes[i][1], options.width + "x" + options.height);
        }
        // Index 5 is past the table, so the 1920x1080 left by index 4 must remain.
        Encoder.applyPreset(5, options);
        assertEquals("1920x1080", options.width + "x" + options.height);
    }

    @Test
    public void fittingKeepsTheAspectRatioAndAnUnsizedProjectIsLeftAsItIs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnimationProject intro = AppUtils.readProject(new InputStreamReader(context.getAssets().open("gffy_intro.gffy")));
        DrawingView view = new DrawingView(context, null);
        // fitToBounds changes the view's strokes in place, so points are reread after each call
        // and the unscaled list is taken first.
        view.loadFromJson(intro.getDrawing());
        List<Float> points = points(view.toJson(), new ArrayList<Float>());

        // A zero source size returns the bounds as given and moves no point, so the later fit
        // still starts from the original coordinates.
        assertEquals(new Pair<>(320, 320), Encoder.fitToBounds(view, 0, 0, 320, 320));
        assertEquals(points, points(view.toJson(), new ArrayList<Float>()));

        // 1000x500 into 640x480: the width limits, so every point scales by 0.64.
        assertEquals(new Pair<>(640, 320), Encoder.fitToBounds(view, 1000, 500, 640, 480));
        // 500 × 0.64 = 320 is the returned height; the height's own factor, 480/500 = 0.96, is
        // larger and unused.
        List<Float> fitted = points(view.toJson(), new ArrayList<Float>());
        assertEquals(points.size(), fitted.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(points.get(i) * 0.64f, fitted.get(i), 0.01f);
        }
    }

    /** Every stroke point's x and y, children included, in order. */
    private static List<Float> points(JSONArray strokes, List<Float> into) throws Exception {
        // Each stroke adds its start point, then its line_strokes children depth-first; a stroke
        // lacking that key makes getJSONArray throw.
        for (int i = 0; i < strokes.length(); i++) {
            JSONObject stroke = strokes.getJSONObject(i);
            into.add((float) stroke.getDouble("startX"));
            into.add((float) stroke.getDouble("startY"));
            points(stroke.getJSONArray("line_strokes"), into);
        }
        return into;
    }
}
