package eli.dayosoft.com.eli.callback;

/**
 * Maps drawing coordinates and stroke widths to new values, as used by
 * Transformable.applyTransform.
 */
public interface Scaler {
    float scaleX(float x);

    float scaleY(float y);

    float scaleWidth(float width);
}
