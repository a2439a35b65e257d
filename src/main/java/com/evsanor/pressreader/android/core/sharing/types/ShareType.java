/*
 * Lists the share targets and maps a command name to one of them; send launches packageName
 * directly when it can.
 */
package com.evsanor.pressreader.android.core.sharing.types;

/**
 * Where the text view's "share.&lt;name&gt;" commands send an article, with the package of the app
 * that takes it (the system share sheet is offered when that app is not installed).
 */
public enum ShareType {
    Facebook("com.facebook.katana"),
    Twitter("com.twitter.android"),
    Email(null),
    Instapaper("com.instapaper.android"),
    Evernote("com.evernote"),
    OneNote("com.microsoft.office.onenote");

    /**
     * Null for Email, which send routes to mail apps instead.
     */
    public final String packageName;

    ShareType(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The type of the given name, whatever its case, or null for an unknown or empty name.
     */
    public static ShareType tryParse(String name) {
        if (name != null) {
            for (ShareType type : values()) {
                // The name is trimmed and compared ignoring case, so " twitter " gives Twitter,
                // while "e-mail" gives null.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
