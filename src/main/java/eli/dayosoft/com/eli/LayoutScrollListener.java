/*
 * One-shot layout listener that scrolls the controls scroll view to the bottom after its first
 * layout pass.
 */
package eli.dayosoft.com.eli;

import android.view.ViewTreeObserver;

class LayoutScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity activity;
    LayoutScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first, so later layouts do not pull the view back down.
        activity.controlsScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int height = activity.controlsScrollView.getChildAt(0).getMeasuredHeight();
        // The y value is the content's full measured height, and ScrollView clamps it to its
        // maximum scroll.
        activity.controlsScrollView.scrollTo(0, height);
    }
}
