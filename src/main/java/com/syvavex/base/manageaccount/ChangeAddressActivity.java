/*
 * Edits the account's postal address. onCreate fills the form from the ManageAccountActivity
 * extras, turning the stored country code back into its display name. initLocationView then shows
 * either the state picker or the province field. The same check runs again after each picker
 * choice, and submitClick reads the isCountryUSA flag it leaves to decide which fields are
 * required and which of state or province is sent empty.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Same country rules as VipSignupActivity: a USA address needs a state and a postal code, any
 * other country shows a province field instead of the state picker.
 */
public class ChangeAddressActivity extends AccountRequestActivity {
	Button countryButton, stateButton;
	EditText cityEdit, addressEdit, provinceEdit, postalCodeEdit;
	/**
	 * Set only by initLocationView; submitClick relies on it matching the country button's current
	 * text.
	 */
	boolean isCountryUSA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_address_layout);
		countryButton = (Button) findViewById(R.id.countryButton);
		stateButton = (Button) findViewById(R.id.stateButton);
		cityEdit = (EditText) findViewById(R.id.cityEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		provinceEdit = (EditText) findViewById(R.id.provinceEdit);
		postalCodeEdit = (EditText) findViewById(R.id.postalCodeEdit);

		String code = getIntent().getStringExtra(ManageAccountActivity.EXTRA_COUNTRY);
		// Finds the name whose code equals the extra; an unknown or missing code leaves the
		// button's text as the layout set it.
		for (String country : CountriesManager.countryList())
			if (CountriesManager.getCode(country).equals(code)) countryButton.setText(country);
		stateButton.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_STATE));
		cityEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_CITY));
		addressEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_ADDRESS));
		provinceEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_PROVINCE));
		postalCodeEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_POSTAL_CODE));
		// Must run after the country text is set, because it reads the button's text.
		initLocationView();

		countryButton.setOnClickListener(new PickerClick(countryButton, CountriesManager.countryList()));
		stateButton.setOnClickListener(new PickerClick(stateButton, CountriesManager.USAStates()));
	}

	private void initLocationView() {
		// Compares the display name, so it matches the "USA" row of CountriesManager's list.
		isCountryUSA = countryButton.getText().toString().equalsIgnoreCase("USA");
		findViewById(R.id.stateFrame).setVisibility(isCountryUSA ? View.VISIBLE : View.GONE);
		findViewById(R.id.provinceFrame).setVisibility(isCountryUSA ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.postalCodeLabel)).setText(isCountryUSA ? R.string.vip_signup_address5_2 : R.string.vip_signup_address5);
	}

	public void submitClick(View v) {
		// The state and postal code are required only for USA; elsewhere the postal code may be
		// empty and the province is never required.
		if (refuseEmpty(countryButton, cityEdit, addressEdit) || (isCountryUSA && refuseEmpty(stateButton, postalCodeEdit))) return;
		Map<String, String> params = new HashMap<String, String>();
		// Looks the code up from the shown name; a name outside the country list gives null.
		params.put("country", CountriesManager.getCode(countryButton.getText().toString()));
		params.put("city", text(cityEdit));
		params.put("address", text(addressEdit));
		// Only one of state and province is taken from the form; the other is sent as an empty
		// string.
		params.put("state", isCountryUSA ? stateButton.getText().toString() : "");
		params.put("province", isCountryUSA ? "" : text(provinceEdit));
		params.put("zip", text(postalCodeEdit));
		request("change_address", params);
	}

	/**
	 * Opens a list of the choices; a tap writes the choice on the button.
	 */
	private class PickerClick implements View.OnClickListener {
		final Button button;
		/**
		 * Copied to an array because AlertDialog.Builder.setItems takes an array of items.
		 */
		final String[] items;

		PickerClick(Button button, List<String> items) {
			this.button = button;
			this.items = items.toArray(new String[items.size()]);
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ChangeAddressActivity.this).setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					button.setText(items[which]);
					// Re-evaluates the USA layout after every pick, including a state pick, where
					// it changes nothing.
					initLocationView();
				}
			}).show();
		}
	}
}
