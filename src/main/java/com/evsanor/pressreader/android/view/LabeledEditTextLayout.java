/*
 * A form field that inflates a label, an edit text and an error text, and configures them from XML
 * attributes. When the edit text gains focus, the label fades from black to green over 500 ms, and
 * it fades back when focus is lost. The layout reports, as its next-focus-down target, an id given
 * by name in XML.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.util.ParseUtils;

public class LabeledEditTextLayout extends LinearLayout {

    private EditText content;

    private TextView label;

    private TextView error;

    private int nextFocusId = View.NO_ID;

    public LabeledEditTextLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.labeled_layout, this);

        label = (TextView) findViewById(R.id.text_label);
        content = (EditText) findViewById(R.id.text_content);
        error = (TextView) findViewById(R.id.text_error);

        // All attributes must be read before the recycle call below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LabeledEditTextLayout);

        label.setText(typedArray.getString(R.styleable.LabeledEditTextLayout_label));
        content.setHint(typedArray.getString(R.styleable.LabeledEditTextLayout_hint));
        // When the attribute is missing, the input type falls back to TYPE_NULL.
        content.setInputType(typedArray.getInteger(R.styleable.LabeledEditTextLayout_inputType, InputType.TYPE_NULL));

        // The attribute is a string name, so it is turned into a numeric id here. When it is
        // absent, nextFocusId stays NO_ID.
        String nextFocusName = typedArray.getString(R.styleable.LabeledEditTextLayout_nextFocus);
        if (nextFocusName != null) {
            nextFocusId = ParseUtils.getResourceId("id", nextFocusName);
        }

        typedArray.recycle();

        content.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                int defaultColor = getResources().getColor(R.color.black);
                int accentedColor = getResources().getColor(R.color.green);
                // Start and end colours swap with focus: gaining focus runs black to green, and
                // losing it runs green to black. A new animator starts on every focus change.
                ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), hasFocus ? defaultColor : accentedColor,
                        hasFocus ? accentedColor : defaultColor);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // ArgbEvaluator produces a boxed integer colour, which is unboxed here.
                        label.setTextColor((int) animator.getAnimatedValue());
                    }

                });
                valueAnimator.setDuration(500);
                valueAnimator.start();
            }
        });
    }

    public EditText getTextView() {
        return content;
    }

    /**
     * Only the text changes, and the error view is never hidden. Null or empty input shows no
     * message.
     */
    public void setError(String errorMessage) {
        error.setText(errorMessage);
    }

    /**
     * This returns the id resolved from XML in place of the value kept by View, so
     * setNextFocusDownId on this layout has no effect on the result.
     */
    @Override
    public int getNextFocusDownId() {
        return nextFocusId;
    }
}
