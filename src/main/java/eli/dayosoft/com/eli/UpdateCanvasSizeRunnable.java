package eli.dayosoft.com.eli;

import eli.dayosoft.com.eli.export.AppUtils;

/**
 * Posted to the UI thread by LaunchActivityTask, so the drawing view is read on the thread that
 * owns it.
 */
class UpdateCanvasSizeRunnable implements Runnable {
    final LaunchActivityTask task;

    UpdateCanvasSizeRunnable(LaunchActivityTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // copy the current canvas size and content into the state before persisting it
        task.activity.drawing.setWidth(task.activity.drawingView.getKnownWidth());
        task.activity.drawing.setHeight(task.activity.drawingView.getKnownHeight());
        task.activity.drawing.setDrawing(task.activity.drawingView.toJson());
        // Width, height and data must all be set before this call, or older values are persisted.
        AppUtils.saveProject(task.activity, task.activity.drawing);
    }
}
