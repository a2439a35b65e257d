/*
 * A dialog preference with a seek bar for the stored playback rate. The bar is filled from
 * settings when the dialog view is built. Its value is written back only when the dialog closes
 * with a positive result.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.SeekBar;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public final class PlaybackRatePreference extends DialogPreference {
    
    private SeekBar seekBar;
    
    public PlaybackRatePreference(Context context) {
        super(context, null);
        this.setDialogLayoutResource(R.layout.preference_playback_rate);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        this.seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Progress runs from 0 to 40 and is stored as given, with no conversion.
        this.seekBar.setMax(40);
        this.seekBar.setProgress(PressReaderApplication.instance.getSettings().getPlaybackRate());
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves the setting unchanged; seekBar was assigned when the dialog
        // view was created.
        if (positiveResult)
            PressReaderApplication.instance.getSettings().setPlaybackRate(this.seekBar.getProgress());
    }
}
