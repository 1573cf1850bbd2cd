package eli.dayosoft.com.eli.callback;

/**
 * Reports the course of an encode. onStart gets the frame count, onProgress is called once per
 * frame with the frame index and that count, and the encode stops when it returns false.
 * onFinished follows the last frame, and onFileReady gets the path of the written file.
 */
public interface ProgressListener {
    boolean onProgress(int frame, long frameCount);

    void onStart(long frameCount);

    void onFinished();

    void onFileReady(String outFileName);
}
