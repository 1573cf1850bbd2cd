/*
 * Tracks MainActivity's playback animator. On completion it shows the replay icon, resets the
 * drawing position, turns interpolation off, clears playbackAnimator and moves the seek bar to its
 * end. On cancel it clears the animator and shows the pause icon instead.
 */
package eli.dayosoft.com.eli;

import android.animation.Animator;
import android.util.Log;

class ReplayAnimatorListener implements Animator.AnimatorListener {
    final MainActivity activity;

    ReplayAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Log.d(MainActivity.TAG, "onAnimationEnd");
        // Cancel nulls playbackAnimator first, and an Animator calls onAnimationEnd after
        // onAnimationCancel. A cancelled run therefore skips these completion steps.
        if (activity.playbackAnimator != null) {
            //animation completed
            activity.playButton.setImageResource(R.drawable.ic_replay_black_24dp);
            activity.drawingView.setPos(-1);
            activity.drawingView.updateInterpolation(false);
            activity.playbackAnimator = null;
            // Progress jumps to the bar's maximum, so with a max of 100 the bar reads 100 even if
            // the last update was lower.
            activity.setProgressValue(activity.seekBar.getMax());
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        Log.d(MainActivity.TAG, "onAnimationCancel");
        activity.drawingView.updateInterpolation(false);
        activity.playbackAnimator = null;
        // On cancel the seek bar keeps its last value and the icon becomes pause rather than
        // replay.
        activity.playButton.setImageResource(R.drawable.ic_pause_black_24dp);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
