/*
 * A CheckBoxPreference whose only change is in binding: after the standard binding it turns off
 * single-line mode on the title view. Each constructor just forwards its arguments.
 */
package com.taldadex.haruskahakumati;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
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

    // Lets the title wrap onto several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds first, so the title view is already filled before its line mode
        // changes.
        super.onBindViewHolder(holder);
        TextView textView = (TextView)holder.findViewById(android.R.id.title);
        // A layout without a view under android.R.id.title is left as it is.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
