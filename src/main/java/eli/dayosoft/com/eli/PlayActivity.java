/*
 * Plays an animation project full screen as a read-only replay. onCreate takes the project from
 * the "project" intent extra as JSON, or loads the saved project when that extra is absent, and
 * reads an optional "lengthInMillis" override. onResume posts a LoadProjectRunnable to the decor
 * view, and startAnimation starts playback on the drawing view and attaches an
 * AnimationFinishListener. A tap on the drawing cancels that playback and closes the activity.
 */
package eli.dayosoft.com.eli;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.export.Encoder;
import eli.dayosoft.com.eli.view.DrawingView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends Activity implements View.OnClickListener{

    private static final String TAG = PlayActivity.class.getName();
    AnimationProject project;
    DrawingView drawingView;
    private ValueAnimator playbackAnimator;
    private int lengthInMillis;


    /**
     * The strokes are refit only when the view is wider than it is tall; a size mismatch in a
     * portrait view leaves the drawing as it is. After a refit, the new drawing is written back
     * into the project.
     */
    void adjustToProjectSize(){
        if(project.getWidth() != drawingView.getWidth() || project.getHeight() != drawingView.getHeight()){
            if(drawingView.getWidth() > drawingView.getHeight()){
                Log.d(TAG, "width/height mismatch " + project.getHeight() +  " =/= " + drawingView.getHeight() + "  " + project.getWidth() +  " =/= " + drawingView.getWidth() );
                Encoder.fitToBounds(drawingView, project.getWidth(), project.getHeight(), drawingView.getWidth(), drawingView.getHeight());
                project.setDrawing(drawingView.toJson());
            }
        }
    }

    void applyBackgroundBitmap(Bitmap bitmap){
        AppUtils.fitViewToBitmap(drawingView, bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Starting playback");
        setContentView(R.layout.activity_play);
        final Intent intent = getIntent();

        drawingView = (DrawingView) findViewById(R.id.drawing);
        drawingView.setReadOnly(true);
        drawingView.setOnClickListener(this);

        try {
            // A missing extra gives 0, which startAnimation treats as no override.
            lengthInMillis = intent.getIntExtra("lengthInMillis", 0);
            String json = intent.getStringExtra("project");
            if(json == null){
                project = AppUtils.loadProject(this);
            }else {
                project =  AnimationProject.fromJson(new JSONObject(json));
            }
        } catch (JSONException e) {
            // On malformed JSON only the stack trace is printed, and the project is not assigned
            // here.
            e.printStackTrace();
        }

        //hide status and navigation bars during playback
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        // HIDE_NAVIGATION with IMMERSIVE keeps the bars hidden until the user swipes from an edge,
        // and the LAYOUT flags let the content extend under them.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting defers the work to a later turn of the main thread's message queue instead of
        // running it inside onResume.
        getWindow().getDecorView().post(new LoadProjectRunnable(this));

    }

    void startAnimation() {
        int duration = drawingView.sumDuration(true);
        // A short drawing still plays for at least one second, so 400 becomes 1000.
        if(duration < 1000) {
            duration = 1000;
        }

        // A nonzero override sets the playback length regardless of the drawing, so 5000 plays
        // over 5000 ms even when the drawing sums to 1000.
        if(lengthInMillis != 0) {
            playbackAnimator = drawingView.startPlayback(lengthInMillis);
        }else{
            playbackAnimator =  drawingView.startPlayback(duration);
        }
        playbackAnimator.addListener(new AnimationFinishListener(this));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if(v == drawingView){
            // Taps before startAnimation has assigned the animator are ignored, so the screen
            // cannot be closed before playback begins.
            if(playbackAnimator != null){
                playbackAnimator.cancel();
                finish();
            }
        }
    }
}
