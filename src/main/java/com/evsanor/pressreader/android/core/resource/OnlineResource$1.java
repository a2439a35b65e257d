package com.evsanor.pressreader.android.core.resource;

import android.webkit.WebView;

import com.evsanor.pressreader.android.PressReaderApplication;

/**
 * Task that clears the WebView cache, including disk files, for the whole application; it must run
 * on a thread allowed to create a WebView.
 */
final class OnlineResource$1 implements Runnable {
   final OnlineResource resource;

   OnlineResource$1(OnlineResource resource) {
      this.resource = resource;
   }

   @Override
   public final void run() {
      (new WebView(PressReaderApplication.instance)).clearCache(true);
   }
}
