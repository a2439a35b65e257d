package com.evsanor.pressreader.android.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow shows no child after addView(view, 0), where a device's
 * ViewAnimator moves its displayed child along; with this one the platform's own code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
