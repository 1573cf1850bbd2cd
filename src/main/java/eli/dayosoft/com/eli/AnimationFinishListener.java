/*
 * Finishes the PlayActivity one second after an animation ends, using a one-off task on a new
 * Timer. Start, cancel and repeat events do nothing.
 */
package eli.dayosoft.com.eli;

import android.animation.Animator;

import java.util.Timer;

class AnimationFinishListener implements Animator.AnimatorListener {
    final PlayActivity activity;

    AnimationFinishListener(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        //timer to finish activity after a short while
        Timer timer = new Timer();
        // FinishActivityTask runs on the Timer's own thread after 1000 ms and calls finish on the
        // activity held here.
        timer.schedule(new FinishActivityTask(this), 1000L);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
