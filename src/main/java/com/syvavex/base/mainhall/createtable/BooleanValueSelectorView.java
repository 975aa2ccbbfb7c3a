/*
 * Wraps one CheckBox and forwards its check changes, with the check's current label, to a single
 * listener. setNamedValue sets the label and the state. When the listener is set afterwards, as in
 * BaseCreateTableActivity, the initial value is not reported.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.R;

/**
 * A labelled check for one boolean table option. Every change of the check, by the user or by
 * setValue, is reported to the listener.
 */
public class BooleanValueSelectorView extends LinearLayout {

	public static interface OnBooleanValueSelectedListener {
		void onBooleanValueSelected(NamedBoolean value);
	}

	private CheckBox checkBox;
	private OnBooleanValueSelectedListener listener;

	public BooleanValueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkBox = (CheckBox) findViewById(R.id.value_selector_check);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null) {
					// The label is read from the check, so it is the one last given by
					// setNamedValue.
					listener.onBooleanValueSelected(new NamedBoolean(isChecked, checkBox.getText().toString()));
				}
			}
		});
	}

	public void setNamedValue(NamedBoolean value) {
		checkBox.setText(value.getName());
		checkBox.setChecked(value.getVal());
	}

	public void setOnBooleanValueSelectedListener(OnBooleanValueSelectedListener listener) {
		this.listener = listener;
	}

	public void setValue(boolean value) {
		// CompoundButton notifies only when the state actually changes, so setting the current
		// value reports nothing.
		checkBox.setChecked(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Forwarded because disabling a layout does not disable its children.
		checkBox.setEnabled(enabled);
	}
}
