package eli.dayosoft.com.eli.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import eli.dayosoft.com.eli.callback.ProgressListener;
import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.view.DrawingView;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONException;

/**
 * Renders a project's playback frame by frame into a GIF or an MP4, and holds the size fitting
 * and background painting that the views share with it.
 */
public class Encoder {

    private static final String TAG = Encoder.class.getName();

    /**
     * What to write. applyPreset fills width and height; rotation is 0, 90 or 180 degrees
     * clockwise, or 1 for a horizontal mirror; encoder 1 writes a GIF and 2 an MP4.
     */
    public static class EncodeOptions {
        public int fps;
        public int duration;
        public int fitMode;
        public int rotation;
        public int encoder;
        public int width;
        public int height;
        public boolean showIntro;
    }

    /**
     * Output sizes in the order of the settings' resolution labels. An unknown index leaves the
     * size unchanged.
     */
    public static void applyPreset(int resolution, EncodeOptions options) {
        switch (resolution) {
            case 0:
                options.width = 320;
                options.height = 320;
                break;
            case 1:
                options.width = 640;
                options.height = 480;
                break;
            case 2:
                options.width = 800;
                options.height = 600;
                break;
            case 3:
                options.width = 1280;
                options.height = 720;
                break;
            case 4:
                options.width = 1920;
                options.height = 1080;
                break;
            default:
                break;
        }
    }

    /**
     * Scales the view's strokes about (0,0) from the saved canvas size into the bounds, keeping the
     * aspect ratio. Example: 1000x500 into 640x480 scales by 0.64 and returns 640x320. A canvas
     * size of 0 (never laid out) scales nothing and returns the bounds themselves.
     */
    public static Pair<Integer, Integer> fitToBounds(DrawingView view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        if (fromWidth <= 0 || fromHeight <= 0) {
            return new Pair<>(toWidth, toHeight);
        }
        float scale = Math.min((float) toWidth / (float) fromWidth, (float) toHeight / (float) fromHeight);
        view.applyTransform(new DrawingView.ScaleMapper(scale, 0, 0));
        return new Pair<>(Math.round(fromWidth * scale), Math.round(fromHeight * scale));
    }

    /**
     * Paints the bitmap at (0,0) when there is one, otherwise fills width x height with the color
     * (white included, so it hides what was drawn before). A null canvas is ignored.
     */
    public static void drawBackground(Canvas canvas, Bitmap bitmap, int color, int width, int height) {
        if (canvas == null) {
            return;
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            Paint p = new Paint();
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, p);
        }
    }

    /**
     * Renders duration * fps frames at options.width x options.height. The drawing is fitted into
     * the frame and centred; frame i shows the position the view's own interpolation gives for
     * i / (frames - 1), and the last frame shows the whole drawing. The listener gets onStart,
     * then onProgress before each frame (false stops rendering, and what was written so far is
     * still closed as a valid file), then onFinished and onFileReady.
     */
    public static void encode(Context context, AnimationProject project, String backgroundImage, int backgroundColor,
                              File outputFile, String watermarkText, ProgressListener listener,
                              EncodeOptions options) throws IOException, JSONException {
        int width = options.width;
        int height = options.height;
        int frames = options.duration * options.fps;

        DrawingView view = new DrawingView(context, null);
        view.loadFromJson(project.getDrawing());
        view.updateInterpolation(false);

        // Fit the strokes into the frame, then centre them.
        Pair<Integer, Integer> fitted = fitToBounds(view, project.getWidth(), project.getHeight(), width, height);
        int offsetX = (width - fitted.first) / 2;
        int offsetY = (height - fitted.second) / 2;
        if (offsetX != 0 || offsetY != 0) {
            view.applyTransform(new DrawingView.OffsetMapper(-offsetX, -offsetY));
        }

        // The background image is scaled as the editor scales it into the canvas, put at the same
        // place as the strokes, and made frame-sized, so delay strokes repaint all of it.
        Bitmap background = null;
        if (backgroundImage != null) {
            Bitmap original = BitmapFactory.decodeFile(backgroundImage);
            if (original != null) {
                Pair<Pair<Integer, Integer>, Float> size = AppUtils.computeScaledSize(
                        original.getWidth(), original.getHeight(),
                        fitted.first, fitted.second, options.fitMode);
                Bitmap scaled = AppUtils.scaleBitmap(original, size.first.first, size.first.second);
                background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                background.eraseColor(backgroundColor);
                Canvas backgroundCanvas = new Canvas(background);
                backgroundCanvas.clipRect(offsetX, offsetY, offsetX + fitted.first, offsetY + fitted.second);
                backgroundCanvas.drawBitmap(scaled, offsetX, offsetY, null);
                if (scaled != original) {
                    scaled.recycle();
                }
                original.recycle();
            }
        }
        if (background != null) {
            view.setImage(background);
        } else {
            view.setBackgroundColor(backgroundColor);
        }

        // 90 degrees turns the frame on its side.
        int outWidth = options.rotation == 90 ? height : width;
        int outHeight = options.rotation == 90 ? width : height;
        Matrix orientation = null;
        if (options.rotation == 90) {
            orientation = new Matrix();
            orientation.setRotate(90);
            orientation.postTranslate(height, 0);
        } else if (options.rotation == 180) {
            orientation = new Matrix();
            orientation.setRotate(180);
            orientation.postTranslate(width, height);
        } else if (options.rotation == 1) {
            orientation = new Matrix();
            orientation.setScale(-1, 1);
            orientation.postTranslate(width, 0);
        }

        Bitmap logo = null;
        if (options.showIntro) {
            try {
                logo = AppUtils.renderProjectToBitmap(context,
                        new InputStreamReader(context.getAssets().open("gffy_intro.gffy")),
                        outWidth / 4, outHeight / 4, Color.WHITE);
            } catch (IOException e) {
                Log.e(TAG, "intro drawing not available", e);
            }
        }

        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(frame);
        Bitmap output = frame;
        Canvas outputCanvas = frameCanvas;
        if (orientation != null) {
            output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            outputCanvas = new Canvas(output);
        }
        Paint bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        int[] pixels = new int[outWidth * outHeight];

        FrameWriter writer;
        if (options.encoder == 1) {
            writer = new GifWriter(outputFile, outWidth, outHeight, options.fps);
        } else {
            writer = new Mp4Writer(outputFile, outWidth, outHeight, options.fps);
        }

        listener.onStart(frames);
        try {
            for (int i = 0; i < frames; i++) {
                if (!listener.onProgress(i, frames)) {
                    Log.d(TAG, "encoding stopped at frame " + i);
                    break;
                }
                int pos = -1;
                if (i < frames - 1) {
                    float t = (float) i / (float) (frames - 1);
                    pos = (int) (view.getInterpolation(t) * view.getCount());
                }
                view.setPos(pos);

                frame.eraseColor(Color.TRANSPARENT);
                drawBackground(frameCanvas, background, backgroundColor, width, height);
                view.drawStrokes(frameCanvas, 0, 0, width, height);

                if (orientation != null) {
                    output.eraseColor(Color.TRANSPARENT);
                    outputCanvas.drawBitmap(frame, orientation, bitmapPaint);
                }
                if (options.showIntro) {
                    drawWatermark(outputCanvas, outWidth, outHeight, watermarkText, logo);
                }

                output.getPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
                writer.write(pixels);
            }
        } finally {
            writer.close();
        }

        frame.recycle();
        if (output != frame) {
            output.recycle();
        }
        if (background != null) {
            background.recycle();
        }
        if (logo != null) {
            logo.recycle();
        }

        listener.onFinished();
        listener.onFileReady(outputFile.getPath());
    }

    /**
     * Bottom right, on a translucent dark band: the intro drawing scaled to the band's height, then
     * the text in white with a dark shadow.
     */
    private static void drawWatermark(Canvas canvas, int width, int height, String text, Bitmap logo) {
        float textSize = Math.max(10f, Math.min(width, height) / 20f);
        float padding = textSize / 2f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setShadowLayer(textSize / 8f, 1f, 1f, Color.argb(200, 0, 0, 0));
        float textWidth = textPaint.measureText(text);

        float contentHeight = textSize * 1.5f;
        float logoWidth = 0;
        if (logo != null && logo.getHeight() > 0) {
            logoWidth = logo.getWidth() * contentHeight / logo.getHeight();
        }

        float right = width - padding;
        float bottom = height - padding;
        float bandWidth = padding + (logoWidth > 0 ? logoWidth + padding : 0) + textWidth + padding;
        float bandHeight = contentHeight + padding;
        RectF band = new RectF(right - bandWidth, bottom - bandHeight, right, bottom);

        Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bandPaint.setColor(Color.argb(110, 0, 0, 0));
        bandPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(band, padding / 2f, padding / 2f, bandPaint);

        float x = band.left + padding;
        float centerY = band.centerY();
        if (logoWidth > 0) {
            Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            logoPaint.setFilterBitmap(true);
            RectF logoRect = new RectF(x, centerY - contentHeight / 2f, x + logoWidth, centerY + contentHeight / 2f);
            canvas.drawBitmap(logo, null, logoRect, logoPaint);
            x += logoWidth + padding;
        }
        float baseline = centerY - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(text, x, baseline, textPaint);
    }

    /**
     * Takes one frame at a time as ARGB pixels, row by row.
     */
    private interface FrameWriter {
        void write(int[] argb) throws IOException;

        void close() throws IOException;
    }

    /**
     * Loops forever; each frame lasts 1000 / fps ms (GIF keeps hundredths of a second).
     */
    private static class GifWriter implements FrameWriter {
        private final OutputStream out;
        private final GifEncoder gif;
        private final int width;
        private final ImageOptions imageOptions;

        GifWriter(File file, int width, int height, int fps) throws IOException {
            this.out = new BufferedOutputStream(new FileOutputStream(file));
            this.gif = new GifEncoder(out, width, height, 0);
            this.width = width;
            this.imageOptions = new ImageOptions().setDelay(1000 / fps, TimeUnit.MILLISECONDS);
        }

        @Override
        public void write(int[] argb) throws IOException {
            gif.addImage(argb, width, imageOptions);
        }

        @Override
        public void close() throws IOException {
            try {
                gif.finishEncoding();
            } finally {
                out.close();
            }
        }
    }

    /**
     * H.264 in an MP4 container. jcodec's RGB picture keeps R, G, B interleaved in plane 0, each
     * as a signed byte holding value - 128.
     */
    private static class Mp4Writer implements FrameWriter {
        private final SequenceEncoder sequence;
        private final Picture picture;

        Mp4Writer(File file, int width, int height, int fps) throws IOException {
            this.sequence = SequenceEncoder.createSequenceEncoder(file, fps);
            this.picture = Picture.create(width, height, ColorSpace.RGB);
        }

        @Override
        public void write(int[] argb) throws IOException {
            byte[] data = picture.getPlaneData(0);
            for (int i = 0, j = 0; i < argb.length; i++, j += 3) {
                int pixel = argb[i];
                data[j] = (byte) (((pixel >> 16) & 0xff) - 128);
                data[j + 1] = (byte) (((pixel >> 8) & 0xff) - 128);
                data[j + 2] = (byte) ((pixel & 0xff) - 128);
            }
            sequence.encodeNativeFrame(picture);
        }

        @Override
        public void close() throws IOException {
            sequence.finish();
        }
    }
}
