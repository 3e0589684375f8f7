/*
 * Checks that a CustomCheckboxPreference, bound in a plain Robolectric activity, leaves a long
 * title free to wrap over several lines.
 */
package com.BraneLix.DogSounds;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNotSingleLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that is too wide to be shown on one line of a phone screen");
        // A null convertView makes the preference create a new view under the given parent and
        // then bind it.
        View view = preference.getView(null, new FrameLayout(activity));
        TextView title = view.findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
