package com.evsanor.pressreader.android.core.util;

import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;

public final class ParseUtils {

	/**
	 * Integer.parseInt throws NumberFormatException on null too, so null input also yields
	 * defaultValue.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Unlike Integer.parseInt, Double.parseDouble throws NullPointerException on null, which is
	 * not caught here.
	 */
	public static double parseDoubleOrDefault(String value, double defaultValue) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean parseBooleanOrFalse(String value) {
		// Boolean.parseBoolean is case-insensitive; anything other than "true" gives false.
		return TextUtils.isEmpty(value) ? false : Boolean.parseBoolean(value);
	}
	
	/**
	 * Null and "" count as equal; a non-empty value1 is compared by equals, so an empty value2
	 * gives false.
	 */
	public static boolean equalsOrBothEmpty(String value1, String value2) {
		if (TextUtils.isEmpty(value1) && TextUtils.isEmpty(value2)) {
			return true;
		}
		
		if (TextUtils.isEmpty(value1)) {
			return false;
		}
		
		return value1.equals(value2);		
	}

	public static boolean isBlank(String val) {
		// Whitespace-only strings count as blank, unlike TextUtils.isEmpty.
		if (val == null || val.trim().equals(""))
			return true;
		return false;
	}

    /**
     * returns the resource id from a resource's name. Obviously subject to run-time errors if you use
     * mistype or change a resource name.
     * @param type the resource type (clazz)
     * @param name the resource name
     * @return the resource id, 0 on resource not found
     */
    public static int getResourceId(String type, String name){
        // Depends on PressReaderApplication.instance already being set.
        return PressReaderApplication.instance.getResources().getIdentifier(name, type, PressReaderApplication.instance.getPackageName());
    }

    /**
     * Checks whether the given value is one of the listed values.
     */
    public static boolean contains(int value, int... values) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as {@link #getResourceId(String, String)}: resource id by type and name, 0 if not found.
     */
    public static int getResourceIdentifier(String type, String name){
        return PressReaderApplication.instance.getResources().getIdentifier(name, type, PressReaderApplication.instance.getPackageName());
    }
}
