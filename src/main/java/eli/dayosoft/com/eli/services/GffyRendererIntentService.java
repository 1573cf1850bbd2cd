/*
 * Renders a saved project file into a GIF or MP4 on the IntentService worker thread and reports
 * progress through a notification. onHandleIntent reads the project JSON from the path in the
 * "filename" extra. It builds Encoder options from intent extras, falling back to the project's
 * values, and passes them to Encoder.encode with this service as the ProgressListener. All
 * callbacks use the notification fields created in onStart, so onStart must run before onProgress,
 * onFinished or onFileReady. A bound client reaches this instance through LocalBinder and can call
 * markCanceled, after which onProgress returns false and onFileReady does not announce the file.
 */
package eli.dayosoft.com.eli.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import eli.dayosoft.com.eli.MainActivity;
import eli.dayosoft.com.eli.R;
import eli.dayosoft.com.eli.callback.ProgressListener;
import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.export.Encoder;
import eli.dayosoft.com.eli.model.AnimationProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GffyRendererIntentService extends IntentService implements ProgressListener {

    private static final String TAG = GffyRendererIntentService.class.getCanonicalName();
    /**
     * Set through markCanceled by a bound client and read in onProgress and onFileReady; volatile
     * makes the write visible across threads. onStart resets it, so a cancel made before encoding
     * starts is lost.
     */
    volatile boolean canceled = false;

    public void markCanceled() {
        canceled = true;
    }

    /**
     * Hands back the service object itself, which a client can only cast and use from within the
     * same process.
     */
    public class LocalBinder extends Binder {
        public GffyRendererIntentService getService() {
            return GffyRendererIntentService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    public GffyRendererIntentService() {
        super("GffyRendererIntentService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Context context = getApplicationContext();
        if (intent != null) {
            final String action = intent.getAction();
            // Missing extras fall back to format 0, totalDelay 1 and duration 1. filename has no
            // default and must name a readable project file.
            String fileName = intent.getStringExtra("filename");
            int encoder = intent.getIntExtra("format",0);
            int drawingTotalDelay = intent.getIntExtra("totalDelay", 1);
            int maxVideoLengthInSeconds = intent.getIntExtra("duration", 1);
            Log.d(TAG, "processing " + fileName);
            Log.d(TAG, "drawing total delay " + drawingTotalDelay);

            File projectFile = new File(fileName);
            try {
                StringBuilder sb = new StringBuilder();
                FileReader fileReader = null;
                // A failed read is only printed and leaves sb partial or empty. An empty string
                // then makes the JSONObject constructor throw, the outer catch logs it, and the
                // job ends without output.
                try {
                    fileReader = new FileReader(projectFile);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    while (bufferedReader.ready()) {
                        sb.append(bufferedReader.readLine());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fileReader != null) {
                            fileReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject projectJson = new JSONObject(sb.toString());
                AnimationProject project = AnimationProject.fromJson(projectJson);
                Log.d(TAG, "project loaded = " + projectJson.toString());

                File outputFileDir = getExternalFilesDir("gifs");
                if (!outputFileDir.exists()) {
                    outputFileDir.mkdirs();
                }
                String outputFileName = null;
                // Format 2 writes share.mp4 and any other value writes share.gif, both in the
                // app's external gifs folder. Every run of a format therefore targets the same
                // path.
                if (encoder == 2) {
                    outputFileName = outputFileDir.getCanonicalPath() + File.separator + "share.mp4";
                } else {
                    outputFileName = outputFileDir.getCanonicalPath() + File.separator + "share.gif";
                }
                File outputFile = new File(outputFileName);
                outputFile.createNewFile();

                Encoder.EncodeOptions options = new Encoder.EncodeOptions();
                int duration = -1;
                Log.d(TAG, "drawing total delay " + drawingTotalDelay);
                // totalDelay is treated as milliseconds and cut to whole seconds, then clamped
                // between 1 and the duration extra. For example, 4500 ms with duration 3 gives 4,
                // which is clamped to 3, and 500 ms gives 0, which is raised to 1.
                duration = drawingTotalDelay / 1000;
                if (duration > maxVideoLengthInSeconds) {
                    duration = maxVideoLengthInSeconds;
                } else if (duration < 1) {
                    duration = 1;
                }
                options.duration = duration;
                // The fps, rotation and resolution extras override the project's own values when
                // present.
                options.fps = intent.getIntExtra("fps", project.getFps());
                options.fitMode = project.getFitMode();
                project.getRotation();
                options.rotation = intent.getIntExtra("rotation", project.getRotation());
                // The watermark intro follows the user's water_mark preference and is on by
                // default.
                options.showIntro = AppUtils.getBooleanPref(GffyRendererIntentService.this, "water_mark", true);
                options.encoder = encoder;
                Encoder.applyPreset(
                        intent.getIntExtra(
                            "resolution",
                            project.getResolution()
                        ),
                        options
                );
                // Passing this as the ProgressListener lets the encoder report through the
                // callbacks below.
                Encoder.encode(context,
                        project,
                        project.getBackgroundImage(),
                        project.getBackgroundColor(),
                        outputFile,
                        context.getString(R.string.created_by_gffy),
                        this,
                        options
                );

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Both stay null until onStart builds them, and every other callback dereferences them.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * l is the maximum and i the current step, since setProgress takes the maximum first;
     * onProgress(30, 120) shows 25%. Returns false once markCanceled has set the flag.
     */
    @Override
    public boolean onProgress(int i, long l) {
        notificationBuilder.setProgress((int)l, i, false);
        notificationManager.notify(1,notificationBuilder.build());
        return !canceled;
    }

    @Override
    public void onStart(long l) {
        // Every update reuses notification id 1, so the same entry changes in place. Resetting
        // canceled here starts each job uncanceled.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getString(R.string.encoding_file))
                .setAutoCancel(true)
                .setContentText(getString(R.string.encoding_in_progress))
                .setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.addAction(R.drawable.ic_close_black_24dp, getString(R.string.cancel), buildCancelIntent(getApplicationContext()));

        notificationBuilder.setProgress((int)l, 0, false);
        canceled = false;
        notificationManager.notify(1,notificationBuilder.build());
    }


    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes a new filename replace the extras of any
     * earlier pending intent of this kind.
     */
    public PendingIntent buildOpenIntent(Context context, String outFileName) {
        Intent share = new Intent(context, MainActivity.class);
        share.setAction("eli.dayosoft.com.eli.ENCODING_COMPLETE");
        share.putExtra("filename", outFileName);
        return PendingIntent.getActivity(context, 0, share, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends a broadcast with action ENCODING_CANCEL and no extras; this class does not itself
     * react to it.
     */
    public PendingIntent buildCancelIntent(Context context) {
        Intent share = new Intent("eli.dayosoft.com.eli.ENCODING_CANCEL");
        return PendingIntent.getBroadcast(context, 0, share, 0);
    }

    /**
     * Removes the entry with id 1, the same id used by the other callbacks.
     */
    @Override
    public void onFinished() {
        notificationManager.cancel(1);
   }

    /**
     * Only an uncanceled job announces the file. It broadcasts ENCODING_COMPLETE with the path,
     * then turns the progress notification into a lasting one with a share action that opens
     * MainActivity. A canceled job is only logged.
     */
    @Override
    public void onFileReady(String outFileName) {
        if (!canceled) {
            Log.d(TAG, "encoding is complete.");
            Intent intent = new Intent("eli.dayosoft.com.eli.ENCODING_COMPLETE");
            intent.putExtra("filename", outFileName);
            sendBroadcast(intent);
            notificationBuilder.setProgress(0,0,false);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContentText(getString(R.string.encoding_is_complete));
            notificationBuilder.addAction(R.drawable.ic_share_variant_black_24dp, getString(R.string.share), buildOpenIntent(getApplicationContext(), outFileName));
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            Log.d(TAG, "encoding was canceled.");
        }
    }
}
