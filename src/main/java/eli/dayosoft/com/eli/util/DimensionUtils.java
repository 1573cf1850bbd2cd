package eli.dayosoft.com.eli.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Locale;

public class DimensionUtils {

    /**
     * Converts a dimension such as "3dp", "3dip", "2sp", "4px" or "1.5mm" to whole pixels. A bare
     * number is taken as pixels. An attribute declared as a dimension reads back in the compiled
     * form, such as "3.0dip", which is read the same way. The result is truncated, so 3 dp at
     * density 1.5 gives 4. A value in none of these forms throws IllegalArgumentException.
     */
    public static int parseThickness(String value, DisplayMetrics metrics) {
        String text = value.trim().toLowerCase(Locale.US);

        int unitStart = text.length();
        while (unitStart > 0 && Character.isLetter(text.charAt(unitStart - 1))) {
            unitStart--;
        }
        String unitText = text.substring(unitStart);
        float number;
        try {
            number = Float.parseFloat(text.substring(0, unitStart).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a dimension: " + value, e);
        }

        int unit;
        if (unitText.isEmpty() || unitText.equals("px")) {
            unit = TypedValue.COMPLEX_UNIT_PX;
        } else if (unitText.equals("dp") || unitText.equals("dip")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
        } else if (unitText.equals("sp")) {
            unit = TypedValue.COMPLEX_UNIT_SP;
        } else if (unitText.equals("pt")) {
            unit = TypedValue.COMPLEX_UNIT_PT;
        } else if (unitText.equals("in")) {
            unit = TypedValue.COMPLEX_UNIT_IN;
        } else if (unitText.equals("mm")) {
            unit = TypedValue.COMPLEX_UNIT_MM;
        } else {
            throw new IllegalArgumentException("unknown unit in " + value);
        }

        return (int) TypedValue.applyDimension(unit, number, metrics);
    }
}
