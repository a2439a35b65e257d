/*
 * Maps the openFrom attribute text to a mode constant, and each mode to an Android Gravity edge.
 * The constant values do not follow the digits: "2" gives MODE_TWO (4) and "4" gives MODE_FOUR
 * (3).
 */
package com.evsanor.pressreader.android.core.xmlmodel;

import android.view.Gravity;

public final class OpenMode {
    public static final int MODE_DEFAULT = 1;
    public static final int MODE_ONE = 2;
    public static final int MODE_FOUR = 3;
    public static final int MODE_TWO = 4;
    public static final int MODE_THREE = 5;

    private static final int[] VALUES = {MODE_DEFAULT, MODE_ONE, MODE_FOUR, MODE_TWO, MODE_THREE};

    public static int[] values() {
        // Returns a copy, so callers cannot change the shared array.
        return VALUES.clone();
    }

    public static int fromString(String mode) {
        // Only the exact strings "1" to "4" select a mode; null, empty or any other text gives
        // MODE_DEFAULT.
        if ("1".equalsIgnoreCase(mode)) {
            return MODE_ONE;
        } else if ("2".equalsIgnoreCase(mode)) {
            return MODE_TWO;
        } else if ("3".equalsIgnoreCase(mode)) {
            return MODE_THREE;
        } else if ("4".equalsIgnoreCase(mode)) {
            return MODE_FOUR;
        } else return MODE_DEFAULT;
    }

    public static int toGravity(int mode) {
        // For example "4" becomes MODE_FOUR, which maps to Gravity.RIGHT; MODE_DEFAULT and any
        // unknown int give NO_GRAVITY.
        switch (mode) {
            case MODE_ONE:
                return Gravity.TOP;
            case MODE_TWO:
                return Gravity.BOTTOM;
            case MODE_THREE:
                return Gravity.LEFT;
            case MODE_FOUR:
                return Gravity.RIGHT;
            default:
                return Gravity.NO_GRAVITY;
        }
    }
}
