/*
 * Passes each Integer value of a ValueAnimator to DrawingView as its playback position, then asks
 * the view's listener, if set, to select that layer.
 */
package eli.dayosoft.com.eli.view;

import android.animation.ValueAnimator;

class PlaybackUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	
	final DrawingView view;
	PlaybackUpdateListener(DrawingView view){
		this.view = view;
	}
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		Integer pos = (Integer)  animation.getAnimatedValue();
		view.setPosPlayback(pos);
		if(view.listener!=null){
			view.listener.selectLayer(pos);
		}
	}

}
