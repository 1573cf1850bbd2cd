package eli.dayosoft.com.eli.model;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawing with the settings it is shown and encoded with. This is what project files (.gffz,
 * gzipped), the saved state and the renderer's input hold, as the JSON of toJson.
 */
public class AnimationProject {

    private String name = "untitled";
    /**
     * Size of the canvas the strokes were drawn on, in pixels; 0 until the drawing is saved.
     */
    private int width;
    private int height;
    /**
     * The strokes, as DrawingView.toJson gives them.
     */
    private JSONArray drawing = new JSONArray();
    /**
     * Path of the background image file; null when there is none.
     */
    private String backgroundImage;
    private int backgroundColor = Color.WHITE;
    /**
     * 1 fits the image to the canvas, 2 fills the canvas width.
     */
    private int fitMode = 2;
    /**
     * Longest video length, in seconds.
     */
    private int duration = 10;
    private int fps = 12;
    /**
     * Index of the output size: 320x320, 640x480, 800x600, 1280x720, 1920x1080.
     */
    private int resolution = 1;
    /**
     * 0, 90 or 180 degrees clockwise, or 1 to mirror.
     */
    private int rotation = 0;
    /**
     * 1 encodes a GIF, 2 an MP4.
     */
    private int format = 2;

    /**
     * The key "backgroundImage" is left out when there is no background image.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("width", width);
            json.put("height", height);
            json.put("drawing", drawing);
            if (backgroundImage != null) {
                json.put("backgroundImage", backgroundImage);
            }
            json.put("backgroundColor", backgroundColor);
            json.put("fitMode", fitMode);
            json.put("duration", duration);
            json.put("fps", fps);
            json.put("resolution", resolution);
            json.put("rotation", rotation);
            json.put("format", format);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, and there is neither.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Missing keys keep the defaults of a new project; a JSON null backgroundImage means none.
     */
    public static AnimationProject fromJson(JSONObject json) throws JSONException {
        AnimationProject project = new AnimationProject();
        project.name = json.optString("name", project.name);
        project.width = json.optInt("width", project.width);
        project.height = json.optInt("height", project.height);
        JSONArray drawing = json.optJSONArray("drawing");
        if (drawing != null) {
            project.drawing = drawing;
        }
        if (!json.isNull("backgroundImage")) {
            project.backgroundImage = json.getString("backgroundImage");
        }
        project.backgroundColor = json.optInt("backgroundColor", project.backgroundColor);
        project.fitMode = json.optInt("fitMode", project.fitMode);
        project.duration = json.optInt("duration", project.duration);
        project.fps = json.optInt("fps", project.fps);
        project.resolution = json.optInt("resolution", project.resolution);
        project.rotation = json.optInt("rotation", project.rotation);
        project.format = json.optInt("format", project.format);
        return project;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public JSONArray getDrawing() {
        return drawing;
    }

    public void setDrawing(JSONArray drawing) {
        this.drawing = drawing;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getFitMode() {
        return fitMode;
    }

    public void setFitMode(int fitMode) {
        this.fitMode = fitMode;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
