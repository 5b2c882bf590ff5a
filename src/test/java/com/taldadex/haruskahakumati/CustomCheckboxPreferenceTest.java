/*
 * Binds a CustomCheckboxPreference to a minimal row holding only a single-line title and expects
 * the title to allow more than one line afterwards.
 */
package com.taldadex.haruskahakumati;

import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

public class CustomCheckboxPreferenceTest extends DeviceTest {

    @Test
    public void theBoundTitleWraps() {
        FrameLayout row = new FrameLayout(app);
        TextView title = new TextView(app);
        // The holder's row must contain a view with this id for binding to find the title.
        title.setId(android.R.id.title);
        // Starting single-line means the check passes only if binding changed it.
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertTrue(title.getMaxLines() > 1);
    }
}
