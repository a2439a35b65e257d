/*
 * Inflates a fixed layout into this LinearLayout and exposes its three text views as public final
 * fields for callers to fill in.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class IssuesRemaining extends LinearLayout {

    public final TextView issuesRemaining1;

    public final TextView issuesRemaining2;

    public final TextView issuesRemaining3;

    public IssuesRemaining(Context context, AttributeSet attrs) {

        super(context, attrs);

        // The layout is inflated into this view, so its views become children. The findViewById
        // lookups below rely on that and give null for any id the layout lacks.
        LayoutInflater.from(context).inflate(R.layout.issues_remaining, this);

        issuesRemaining1 = (TextView) findViewById(R.id.txtIssuesRemaining1);
        issuesRemaining2 = (TextView) findViewById(R.id.txtIssuesRemaining2);
        issuesRemaining3 = (TextView) findViewById(R.id.txtIssuesRemaining3);
    }

}
