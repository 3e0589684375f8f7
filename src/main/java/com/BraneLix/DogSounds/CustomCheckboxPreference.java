/*
 * Behaves as a standard CheckBoxPreference except when binding, where the title TextView is taken
 * out of single-line mode after the normal bind.
 */
package com.BraneLix.DogSounds;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A check-box preference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Each of the four constructors passes its arguments straight to the matching
     * CheckBoxPreference constructor, so inflation from XML, with or without a style, works as in
     * the base class.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        // Turning off single line lets long titles wrap.
        TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
        // A layout without a view whose id is android.R.id.title is left exactly as the superclass
        // bound it.
        if(titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
