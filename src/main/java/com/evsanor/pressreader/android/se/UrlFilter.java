package com.evsanor.pressreader.android.se;

import com.evsanor.pressreader.android.core.config.AppPreferences;

/**
 * This edition's settings (GApp.createSettings): the base preferences, stored the same way.
 */
public class UrlFilter extends AppPreferences {
}
