package eli.dayosoft.com.eli.callback;

/**
 * Receives the colour chosen in a colour picker.
 */
public interface ColorListener {
    void onColorSelected(int color);
}
