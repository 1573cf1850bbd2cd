/*
 * Static helpers shared across the app. Most of them keep state in three private SharedPreferences
 * files: "drawing_v2" holds the autosaved drawing with its dirty flag and file name, "temp" holds
 * a single project copy, and "user" holds colors, line settings and one-shot hint flags. Every
 * write is committed synchronously. The other helpers convert between dp and px, size views and
 * bitmaps, and select spinner entries. Projects are stored as JSON text, written with toJson and
 * read back with AnimationProject.fromJson. renderProjectToBitmap combines these steps: it reads a
 * project through readProject, loads it into an off-screen DrawingView and draws its strokes onto
 * a new bitmap.
 */
package eli.dayosoft.com.eli.export;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import eli.dayosoft.com.eli.MainActivity;
import eli.dayosoft.com.eli.R;
import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.view.DrawingView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Overwrites all three drawing_v2 entries together. commit writes synchronously, so
     * loadDrawingState, isDrawingStateDirty and getDrawingStateFileName see the new values as soon
     * as this returns. project must be non-null because toJson is called on it.
     */
    public static void saveDrawingState(Context c, boolean dirty, String filename, AnimationProject project) {
        SharedPreferences sharedPref = c.getSharedPreferences("drawing_v2", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("dirty", dirty);
        editor.putString("currentFileName", filename);
        editor.putString("drawing", project.toJson().toString());
        editor.commit();
    }

    /**
     * Uses the display's density, so on a 3x screen 10 dp gives 30 px.
     */
    public static float dpToPx(float dp, Context context){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by densityDpi over the 160 dpi baseline; at 480 dpi, 300 px gives 300 / 3 = 100 dp.
     */
    public static float pxToDp(float px, Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return px / ((float)dm.densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Sets the view to the bitmap's exact pixel size and makes its parent wrap content, so the
     * parent resizes around it. The view must already have layout params and sit inside a
     * ViewGroup, otherwise the params access or the cast fails.
     */
    public static void fitViewToBitmap(View view, Bitmap bitmap) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = bitmap.getHeight();
        params.width = bitmap.getWidth();
        view.setLayoutParams(params);

        ViewGroup parent = (ViewGroup) view.getParent();
        ViewGroup.LayoutParams pParams = parent.getLayoutParams();
        pParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        parent.setLayoutParams(pParams);
    }

    /**
     * Returns null both when nothing was saved and when the stored JSON fails to parse; the parse
     * error is only printed.
     */
    public static AnimationProject loadDrawingState(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences("drawing_v2", Activity.MODE_PRIVATE);
        String drawing = sharedPref.getString("drawing", null);

        if (drawing != null) {
            try {
                AnimationProject project = AnimationProject.fromJson(new JSONObject(drawing));
                return project;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The dirty flag and file name that saveDrawingState wrote with the drawing.
     */
    public static boolean isDrawingStateDirty(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences("drawing_v2", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean("dirty", false);
    }

    /**
     * Null when no name has been stored.
     */
    public static String getDrawingStateFileName(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences("drawing_v2", Activity.MODE_PRIVATE);
        return sharedPref.getString("currentFileName", null);
    }

    /**
     * Reads true until setFirstTime stores false, so a fresh install counts as a first run.
     */
    public static boolean isFirstTime(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean("first_time", true);
    }

    public static void setFirstTime(Context c, boolean firstTime) {
        SharedPreferences sharedPref = c.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_time", firstTime);
        editor.commit();
    }


    /**
     * Colors and line settings share the user file. The "color_" and "line_" prefixes keep one key
     * apart, so "pen" is stored as color_pen and line_pen.
     */
    public static void setColor(Context c, String key, int color) {
        SharedPreferences sharedPref = c.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("color_" + key, color);
        editor.commit();
    }

    public static int getColor(Context c, String key, int defaultValue) {
        SharedPreferences sharedPref = c.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getInt("color_" + key, defaultValue);
    }

    public static int getLine(Context c, String key, int defaultValue) {
        SharedPreferences sharedPref = c.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getInt("line_" + key, defaultValue);
    }

    /**
     * Stores under the same line_ key that getLine reads; the value is a plain int with no range
     * check.
     */
    public static void setLine(Context c, String key, int position) {
        SharedPreferences sharedPref = c.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("line_" + key, position);
        editor.commit();
    }

    /**
     * Joins the lines with no separator, so line breaks in the input are dropped; for example
     * "{\n}" becomes "{}". Closing the BufferedReader also closes the passed reader, so callers
     * must not reuse it.
     */
    public static String readText(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        bufferedReader.close();
        return sb.toString();
    }


    // Fits the object's aspect ratio into the original bounds; returns the size and the ratio used
    public static Pair<Pair<Integer,Integer>,Float> computeScaledSize(
            int objectWidth, int objectHeight,
            int originalWidth, int originalHeight,
            int fitMode
    ) {
        // ratio is the short side over the long side, not width over height. It stays -1 for a
        // square object.
        float ratio = -1.0f;
        int scaledWidth, scaledHeight;
        // Portrait object: the height fills originalHeight and the width shrinks by the ratio, so
        // 100x200 into 400x300 gives ratio 0.5 and a size of 150x300. The landscape case mirrors
        // this, with the width filling originalWidth.
        if (objectHeight > objectWidth) {
            ratio =  (float)objectWidth / (float)objectHeight;
            scaledWidth = (int)(ratio * originalHeight);
            scaledHeight = originalHeight;
        } else if (objectWidth > objectHeight) {

            ratio =  (float)objectHeight / (float)objectWidth;
            scaledWidth = originalWidth;
            scaledHeight = (int)(ratio * originalWidth);
        } else if (objectHeight == objectWidth) {
            scaledWidth = originalWidth;
            scaledHeight = originalHeight;
        } else {
            scaledWidth = -1;
            scaledHeight = -1;
        }

        int targetWidth, targetHeight;
        // fitMode 1 shrinks the result to lie inside both original bounds, first by width, then by
        // height. Other modes return the unclamped size, which can exceed one side; for example
        // 100x200 into 40x300 gives a width of 150. With fitMode 1, an object of 300x100 into
        // 200x50 gives 200x66; because 66 > 50, the width becomes round(200 * 50 / 66) = 152,
        // giving 152x50.
        if (fitMode == 1) {
            if (scaledWidth > originalWidth) {
                float sratio = (float)(originalWidth) / (float)scaledWidth;
                targetHeight = Math.round(scaledHeight * sratio);
                targetWidth = originalWidth;
            } else {
                targetHeight = scaledHeight;
                targetWidth = scaledWidth;
            }

            if (targetHeight > originalHeight) {
                float sratio = (float)(originalHeight) / (float)targetHeight;
                targetWidth = Math.round(targetWidth * sratio);
                targetHeight = originalHeight;
            }

        } else {

            targetHeight = scaledHeight;
            targetWidth = scaledWidth;
        }

        return new Pair<>(new Pair<>(targetWidth, targetHeight), ratio);
    }

    private static final String TAG = AppUtils.class.getName();

    /**
     * Selects the first option whose value equals stroke and uses its list index as the spinner
     * position, so options must be in the same order as the spinner's entries. With no match the
     * current selection is left unchanged.
     */
    public static void selectSpinnerItem(Spinner spinner, List<MainActivity.SpinnerOption> options, int stroke) {
        int i = 0;
        for (MainActivity.SpinnerOption option : options) {
            Log.d(TAG, option.toString() + " -> " + option.getValue() + " :" + stroke);

            if (option.getValue() == stroke) {
                spinner.setSelection(i);
                return;
            }
            i++;
        }
    }


    /**
     * Scales each axis independently, so the aspect ratio changes unless the wanted sizes share
     * it; 100x50 to 200x200 uses scalex 2 and scaley 4. Filtering is off, so pixels are sampled
     * without smoothing.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Matrix m = new Matrix();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float scalex = ((float) wantedWidth) / (float) w;
        float scaley = ((float) wantedHeight) / (float)h;
        m.postScale(
            scalex,
            scaley
        );
        return Bitmap.createBitmap(bitmap, 0 ,0 , w, h, m, false);
    }

    /**
     * Keeps a single copy in the temp file under "project", replacing any earlier one; loadProject
     * reads it back. The whole JSON is also written to the debug log.
     */
    public static void saveProject(Context context, AnimationProject project) {
        Log.d(TAG, "saveProject() started");
        String content = project.toJson().toString();
        Log.d(TAG, "save project content = " + content);
        SharedPreferences sharedPref = context.getSharedPreferences("temp", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("project", content);
        editor.commit();
    }

    /**
     * Renders the project read from projectParam at the size fitToBounds returns for wantedWidth
     * by wantedHeight, with color set as the override color. Returns null if reading or parsing
     * fails.
     */
    public static Bitmap renderProjectToBitmap(Context context, Reader projectParam, int wantedWidth, int wantedHeight, int color) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the main activity layout off-screen only to obtain a DrawingView; the layout is
        // never attached to a window.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        DrawingView drawingView = (DrawingView) root.findViewById(R.id.drawing);

        try {
            AnimationProject project = readProject(projectParam);
            // The drawing, background and interpolation are loaded before the view is passed to
            // fitToBounds and drawStrokes.
            drawingView.loadFromJson(project.getDrawing());
            drawingView.setBackgroundImage(project.getBackgroundImage(),project.getFitMode());
            drawingView.updateInterpolation(false);

            Pair<Integer,Integer> bounds = Encoder.fitToBounds(drawingView,
                    project.getWidth(), project.getHeight(),
                    wantedWidth, wantedHeight
            );
            int boundedWidth = bounds.first;
            int boundedHeight = bounds.second;
            // ARGB_8888 keeps an alpha channel, so areas without strokes stay transparent.
            Bitmap b = Bitmap.createBitmap(boundedWidth, boundedHeight, Bitmap.Config.ARGB_8888);
            drawingView.setPos(-1);
            Paint p = new Paint();
            p.setColor(Color.TRANSPARENT);
            p.setStyle(Paint.Style.FILL);

            Canvas c = new Canvas(b);
            c.drawRect(0, 0, boundedWidth, boundedHeight, p);
            // The override color is set before drawStrokes so that this draw uses it.
            drawingView.setOverrideColor(color);
            drawingView.drawStrokes(c, 0, 0, boundedWidth, boundedHeight);

            return b;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Throws on bad input instead of returning null, unlike loadProject and renderProjectToBitmap.
     * The whole file text goes to the debug log.
     */
    @NonNull
    public static AnimationProject readProject(Reader reader) throws IOException, JSONException {
        String fileContent = readText(reader);
        Log.d(TAG, "file content " + fileContent);
        return AnimationProject.fromJson(new JSONObject(fileContent));
    }

    /**
     * Returns the copy saved by saveProject, or null when none exists or it fails to parse.
     */
    public static AnimationProject loadProject(Context mContext) {

        SharedPreferences sharedPref = mContext.getSharedPreferences("temp", Activity.MODE_PRIVATE);
        String project = sharedPref.getString("project", null);

        if (project != null) {
            try {
                AnimationProject p = AnimationProject.fromJson(new JSONObject(project));

                return p;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Each one-shot hint flag reads true until its mark method stores false. The key names vary in
     * form, such as first_time_clear_stroke and pause_record_first_time, and changing one resets
     * that flag for existing installs.
     */
    public static boolean isFirstTimeClearStroke(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean("first_time_clear_stroke", true);
    }

    public static void markClearStrokeShown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_time_clear_stroke", false);
        editor.commit();
    }

    public static boolean isFirstTimePauseRecord(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean("pause_record_first_time", true);
    }

    public static void markPauseRecordShown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pause_record_first_time", false);
        editor.commit();
    }

    public static boolean isFirstTimePlayback(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean("playback_first_time", true);
    }

    public static void markPlaybackShown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("playback_first_time", false);
        editor.commit();
    }

    /**
     * Returns true until markInstructionsShown stores false, so true here means the instructions
     * have not yet been marked.
     */
    public static boolean isInstructionsShown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean("instructions", true);
    }

    public static void markInstructionsShown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("instructions", false);
        editor.commit();
    }

    /**
     * Generic access to the user file with a key chosen by the caller. That key shares one
     * namespace with the fixed flags above; for example, the render service reads "water_mark"
     * with default true.
     */
    public static boolean getBooleanPref(Context context, String option, boolean defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPref.getBoolean(option, defaultValue);
    }

    public static void setBooleanPref(Context context, String option, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(option, value);
        editor.commit();
    }
}
