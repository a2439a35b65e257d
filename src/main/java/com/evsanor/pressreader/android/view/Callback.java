/*
 * A no-argument, no-result action invoked through execute.
 */
package com.evsanor.pressreader.android.view;

public interface Callback {
    void execute ();
}
