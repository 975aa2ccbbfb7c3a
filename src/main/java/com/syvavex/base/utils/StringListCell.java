package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;

/**
 * One row of a picker list (R.layout.string_list_cell): a single line of text.
 */
public class StringListCell extends LinearLayout {

	public StringListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItem(String item) {
		((TextView) findViewById(R.id.stringCellText)).setText(item);
	}
}
