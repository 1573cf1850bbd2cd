/*
 * Timer task that calls finish on the PlayActivity held by its AnimationFinishListener owner.
 */
package eli.dayosoft.com.eli;

import java.util.TimerTask;

class FinishActivityTask extends TimerTask {
    final AnimationFinishListener owner;

    FinishActivityTask(AnimationFinishListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.finish();
    }
}
