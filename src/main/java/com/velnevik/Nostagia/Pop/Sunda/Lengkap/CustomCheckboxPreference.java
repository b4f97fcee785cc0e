/*
 * Checkbox preference whose title may wrap onto several lines instead of being cut to one.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int index) {
        super(context, attrs, index);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int index, int res) {
        super(context, attrs, index, res);
    }
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is found by the platform id, and a null result leaves layouts without that
        // view unchanged.
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        if(titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
