// Stand-in for the Gigya SDK's GSDialogListener: a plugin dialog was closed (canceled: by the user).
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSDialogListener {
    void onDismiss(boolean canceled, GSObject event);
}
