/*
 * Edits the secret question and its answer. The spinner lists
 * ManageAccountActivity.secretQuestionsList, and secretQuestionIndexes maps each spinner position
 * to the number the server uses. onCreate turns the stored number into a position, and submitClick
 * turns the selection back into a number.
 */
package com.syvavex.base.manageaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.syvavex.base.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks one of R.array.secret_questions; the server gets the question's number from
 * ManageAccountActivity.secretQuestionIndexes.
 */
public class ChangeQuestionActivity extends AccountRequestActivity {
	Spinner questionSpinner;
	EditText answerEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_question_layout);
		questionSpinner = (Spinner) findViewById(R.id.questionSpinner);
		answerEdit = (EditText) findViewById(R.id.answerEdit);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				ManageAccountActivity.secretQuestionsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionSpinner.setAdapter(adapter);
		int question = getIntent().getIntExtra(ManageAccountActivity.EXTRA_QUESTION, 0);
		// Looks for the position whose server number equals the extra; with no match the spinner
		// stays on its first item. Example: with indexes {3, 7, 9}, question 7 selects position 1.
		for (int i = 0; i < ManageAccountActivity.secretQuestionIndexes.length; i++)
			if (ManageAccountActivity.secretQuestionIndexes[i] == question) questionSpinner.setSelection(i);
		answerEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_ANSWER));
	}

	public void submitClick(View v) {
		if (refuseEmpty(answerEdit)) return;
		Map<String, String> params = new HashMap<String, String>();
		// Needs secretQuestionIndexes to have an entry for every spinner position, or the lookup
		// goes out of bounds.
		params.put("question", Integer.toString(ManageAccountActivity.secretQuestionIndexes[questionSpinner.getSelectedItemPosition()]));
		params.put("answer", text(answerEdit));
		request("change_question", params);
	}
}
