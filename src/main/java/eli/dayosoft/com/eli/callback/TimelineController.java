package eli.dayosoft.com.eli.callback;

import eli.dayosoft.com.eli.strokes.Stroke;

/**
 * Lets DrawingView tell the screen that hosts it about changes to the drawing's timeline.
 */
public interface TimelineController {

    /**
     * A stroke was finished and added to the drawing.
     */
    void addLayer(Stroke stroke);

    /**
     * Playback reached the stroke at this index; -1 stands for the end of the drawing.
     */
    void selectLayer(Integer index);

    /**
     * Drawing went on from a scrubbed-back position, and the strokes after it were dropped.
     */
    void pause();

    /**
     * A new stroke was started at a touch down.
     */
    void removeLayer(Stroke stroke);

    /**
     * Asked before each touch is handled; false makes the view ignore the touch.
     */
    boolean isPlaying();

    /**
     * The drawing was cleared.
     */
    void play();
}
