/*
 * Builds the table options form and decides what confirming does. onCreate takes the options from
 * the intent or makes new ones. It then adds the shared time-per-move and rated selectors, whose
 * listeners write straight into that options object, and leaves middleOptionsContainer for
 * subclass selectors. Confirm either returns the edited object as the activity result or sends it
 * to the server as a new table, and cancel returns RESULT_CANCELED.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that edits table options. Opened from the main hall it starts with new options and
 * creates the table on the server; opened from the game menu with the table's options in
 * "DEFAULT_OPTIONS" it edits them and returns them as "TABLE_OPTIONS".
 */
public abstract class BaseCreateTableActivity extends BaseActivity {
	/**
	 * Intent extra key that carries the options in; its presence selects edit mode.
	 */
	private static final String DEFAULT_OPTIONS_EXTRA = "DEFAULT_OPTIONS";
	/**
	 * Result extra key under which the edited options are returned.
	 */
	private static final String TABLE_OPTIONS_EXTRA = "TABLE_OPTIONS";

	protected CheckBox termsReadCheckBox;
	protected BooleanValueSelectorView ratedGame;
	/**
	 * Starts disabled in onCreate, and nothing in this class enables it.
	 */
	protected Button feeButton;
	/** Subclasses add their own selectors here. */
	protected ViewGroup middleOptionsContainer;
	protected IntegerValueSelectorView timePerMoveView;

	/**
	 * The single options object that every selector edits; confirming uses it as it stands.
	 */
	private TableOptions currentTableOptions;
	/** true when the options came from the game menu: confirming returns them instead of creating a table */
	private boolean editExistingOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_table_layout);

		// The mode is decided from hasExtra before the options are read, so an intent from the
		// main hall without the extra gets new options.
		editExistingOptions = getIntent().hasExtra(DEFAULT_OPTIONS_EXTRA);
		if (editExistingOptions) {
			currentTableOptions = (TableOptions) getIntent().getSerializableExtra(DEFAULT_OPTIONS_EXTRA);
		} else {
			currentTableOptions = createNewTableOptions();
		}

		ViewGroup commonOptionsContainer = (ViewGroup) findViewById(R.id.create_table_common_options);
		middleOptionsContainer = (ViewGroup) findViewById(R.id.create_table_middle_options);
		termsReadCheckBox = (CheckBox) findViewById(R.id.create_table_terms_read);
		feeButton = (Button) findViewById(R.id.create_table_fee_button);
		feeButton.setEnabled(false);

		String sec = getString(R.string.table_options_time_per_move_sec_postfix);
		List<NamedInteger> timeValues = new ArrayList<NamedInteger>();
		// Fixed choices of 10, 20, 30 and 60 seconds, each labelled with the localized seconds
		// suffix.
		timeValues.add(new NamedInteger(10, "10 " + sec));
		timeValues.add(new NamedInteger(20, "20 " + sec));
		timeValues.add(new NamedInteger(30, "30 " + sec));
		timeValues.add(new NamedInteger(60, "60 " + sec));
		// The selected value needs only timePerMove, because the selector matches by val and shows
		// the list's own label. A timePerMove that is not in this list shows no value.
		timePerMoveView = addIntegerValueSelector(commonOptionsContainer, getString(R.string.create_table_time_per_move_title), timeValues, new NamedInteger(currentTableOptions.timePerMove, ""), new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
			@Override
			public void onIntegerValueSelected(NamedInteger value) {
				// Writes into the shared options object, which confirm later returns or sends.
				getCurrentTableOptions().timePerMove = value.getVal();
			}
		});
		ratedGame = addBooleanValueSelector(commonOptionsContainer, new NamedBoolean(currentTableOptions.rated, getString(R.string.create_table_rated_game)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
			@Override
			public void onBooleanValueSelected(NamedBoolean value) {
				getCurrentTableOptions().rated = value.getVal();
			}
		});

		findViewById(R.id.create_table_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode the options travel back as a Serializable extra, the same way
				// onCreate read them.
				if (editExistingOptions) {
					Intent result = new Intent();
					result.putExtra(TABLE_OPTIONS_EXTRA, getCurrentTableOptions());
					setResult(RESULT_OK, result);
				} else {
					// The server seats the creator; the main hall opens the game screen then.
					TCPClientHolder.getTCPClient(currentTcpClient).sendCreateTable(getCurrentTableOptions());
				}
				// Both branches close the screen; in create mode no result is set, so the caller
				// gets the default RESULT_CANCELED.
				finish();
			}
		});
		findViewById(R.id.create_table_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Options of a new table, of the class the application names. Subclasses add their defaults.
	 */
	protected TableOptions createNewTableOptions() {
		try {
			// The application's options class needs a public no-argument constructor; any failure
			// is rethrown unchecked.
			return BaseApplication.getInstance().getTableOptionsClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public TableOptions getCurrentTableOptions() {
		return currentTableOptions;
	}

	public BooleanValueSelectorView addBooleanValueSelector(ViewGroup container, NamedBoolean value, BooleanValueSelectorView.OnBooleanValueSelectedListener listener) {
		BooleanValueSelectorView view = (BooleanValueSelectorView) LayoutInflater.from(this).inflate(R.layout.boolean_value_selector, container, false);
		view.setNamedValue(value);
		view.setOnBooleanValueSelectedListener(listener);
		container.addView(view);
		return view;
	}

	public IntegerValueSelectorView addIntegerValueSelector(ViewGroup container, String title, List<NamedInteger> values, NamedInteger selectedValue, IntegerValueSelectorView.OnIntegerValueSelectedListener listener) {
		// Reports only picks of a different value.
		return addIntegerValueSelector(container, title, values, selectedValue, listener, false);
	}

	/**
	 * @param notifyIfSameValue true to report a pick of the value that is already selected as well
	 *                          (the listener then decides whether anything changed)
	 */
	public IntegerValueSelectorView addIntegerValueSelector(ViewGroup container, String title, List<NamedInteger> values, NamedInteger selectedValue, IntegerValueSelectorView.OnIntegerValueSelectedListener listener, boolean notifyIfSameValue) {
		IntegerValueSelectorView view = (IntegerValueSelectorView) LayoutInflater.from(this).inflate(R.layout.integer_value_selector, container, false);
		view.setTitle(title);
		// Setting the possible values clears the selection, so the selected value must be set
		// after them, as here.
		view.setPossibleValues(values);
		view.setSelectedValue(selectedValue);
		view.setOnIntegerValueSelectedListener(listener, notifyIfSameValue);
		container.addView(view);
		return view;
	}

	public void showFullRegistrationRequaredDialog(String message) {
		// The positive button opens VipSignupActivity and the negative one only closes the dialog;
		// this class itself never calls the method.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.create_table_complete_registration, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(BaseCreateTableActivity.this, VipSignupActivity.class));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
