/*
 * Wraps comScore Analytics calls behind one lazily created shared instance, and forwards each call
 * only while enabled is true, so nothing reaches comScore until a caller sets that flag.
 */
package com.evsanor.pressreader.android.se.analytics;

import com.comscore.Analytics;

import java.util.HashMap;

public final class AnalyticsTracker
{
  private static AnalyticsTracker instance;
  public boolean enabled = false;
  public HashMap<String, String> labels = new HashMap<String, String>();

  public static AnalyticsTracker getInstance()
  {
    if (instance == null)
      instance = new AnalyticsTracker();

    return instance;
  }

  public final void trackView(String label, String value)
  {
    if (enabled) {
      // The shared labels map is cleared and reused, so each view call sends only the one label
      // and value passed in.
      labels.clear();
      labels.put(label, value);
      Analytics.notifyViewEvent(labels);
    }
  }

  public final void trackViewEvent(HashMap<String, String> data)
  {
    if (enabled)
      Analytics.notifyViewEvent(data);
  }

  public final void trackHiddenEvent(HashMap<String, String> data)
  {
    if (enabled)
      Analytics.notifyHiddenEvent(data);
  }

  public final void setPersistentLabel(String name, String value)
  {
    if (enabled)
      Analytics.getConfiguration().setPersistentLabel(name, value);
  }
}
