package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled choice of one integer table option from a list. The button shows the selected value
 * and opens the list; the user's pick is reported to the listener.
 */
public class IntegerValueSelectorView extends LinearLayout {

	public static interface OnIntegerValueSelectedListener {
		void onIntegerValueSelected(NamedInteger value);
	}

	private TextView titleView;
	private Button valueButton;
	private List<NamedInteger> possibleValues = new ArrayList<NamedInteger>();
	private NamedInteger selectedValue;
	private OnIntegerValueSelectedListener listener;
	/** When set, picking the value that is already selected is reported too. */
	private boolean notifyIfSameValue;

	public IntegerValueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(R.id.value_selector_title);
		valueButton = (Button) findViewById(R.id.value_selector_button);
		valueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showValuesDialog();
			}
		});
	}

	private void showValuesDialog() {
		String[] names = new String[possibleValues.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = possibleValues.get(i).getName();
		}
		new AlertDialog.Builder(getContext()).setTitle(titleView.getText())
				.setSingleChoiceItems(names, possibleValues.indexOf(selectedValue), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						NamedInteger value = possibleValues.get(which);
						if (value == selectedValue && !notifyIfSameValue) {
							return;
						}
						setSelectedValue(value);
						if (listener != null) {
							listener.onIntegerValueSelected(value);
						}
					}
				}).show();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setOnIntegerValueSelectedListener(OnIntegerValueSelectedListener listener, boolean notifyIfSameValue) {
		this.listener = listener;
		this.notifyIfSameValue = notifyIfSameValue;
	}

	public void setPossibleValues(List<NamedInteger> values) {
		possibleValues = new ArrayList<NamedInteger>(values);
		setSelectedValue(null);
	}

	/** Shows the value of the list with the same val; null (or a val not in the list) shows none. */
	public void setSelectedValue(NamedInteger value) {
		selectedValue = null;
		for (NamedInteger possible : possibleValues) {
			if (value != null && possible.getVal() == value.getVal()) {
				selectedValue = possible;
				break;
			}
		}
		valueButton.setText(selectedValue == null ? "" : selectedValue.getName());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		valueButton.setEnabled(enabled);
	}
}
