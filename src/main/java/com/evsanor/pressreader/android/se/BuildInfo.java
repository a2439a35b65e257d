/*
 * Holds a build constant; the private constructor keeps the class from being instantiated.
 */
package com.evsanor.pressreader.android.se;

/**
 * Facts of this build: the version name of the build (the project's version).
 */
public final class BuildInfo {
    public static final String VERSION_NAME = "1.0";

    private BuildInfo() {
    }
}
