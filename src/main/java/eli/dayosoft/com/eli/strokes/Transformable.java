/*
 * Lets a drawing rewrite its own coordinates through a Scaler.
 */
package eli.dayosoft.com.eli.strokes;

import eli.dayosoft.com.eli.callback.Scaler;

public interface Transformable {
    void applyTransform(Scaler scaler);
}
