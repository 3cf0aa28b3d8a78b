/*
 * Extends the support-library checkbox preference so that its title can wrap onto several lines;
 * the constructors only pass their arguments to the parent, and all the changed behaviour is in
 * the view binding.
 */
package com.branotor.punchsoundeffect;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(final Context context) {
		super(context);
	}

	/**
	 * Creates a CustomCheckboxPreference
	 */
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context,attrs);
	}

	/**
	 * Creates a CustomCheckboxPreference
	 */
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
	                                final int defStyleAttr) {
		super(context,attrs,defStyleAttr);
	}

	/**
	 * Creates a CustomCheckboxPreference
	 */
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
	                                final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		// The parent binds first so that the title view already holds its text before its line
		// mode is changed.
		super.onBindViewHolder(holder);
		TextView titleTextView =
				(TextView) holder.findViewById(android.R.id.title);
		// A layout with no android.R.id.title view leaves the title as the parent bound it instead
		// of failing.
		if (titleTextView != null) {
			titleTextView.setSingleLine(false);
		}
	}
}
