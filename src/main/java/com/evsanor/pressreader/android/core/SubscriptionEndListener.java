/*
 * Copies an element's end text into a shared Holder so the caller can read it after parsing.
 */
package com.evsanor.pressreader.android.core;

import android.sax.EndTextElementListener;

final class SubscriptionEndListener implements EndTextElementListener {
    final Holder holder;

    SubscriptionEndListener(Holder holder) {
        this.holder = holder;
    }

    @Override public final void end(String st) {
        holder.value = st;
    }
}
