/*
 * Collects the details for a VIP registration and submits them to the server. On creation it
 * requests the "account" action and flattens the reply into user_info. Only then do initView and
 * initPickers set up the email fields, the pickers and the button listeners. On submit, local
 * validation runs first, then a "checkzip" request, then "vip_register". Once a zip check has
 * failed, userWasWarned makes later submits skip it. The shared flags isCountryUSA and
 * userWasWarned carry state between the location layout, validation and the zip check, and a
 * success reply leads to a LoginTask.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.StringListCell;
import com.sebbia.utils.CenteredListView;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipSignupActivity extends BaseActivity {

	/**
	 * Tag used by the Log.e calls in the three background tasks.
	 */
	private static final String TAG = "ContentValues";

	/**
	 * Code used when a request threw or its reply had no "code" entry; 99 matches no case, so it
	 * falls to the default branches.
	 */
	public static final int BAD_RESPONSE = 99;
	Button confirmButton;	
	/**
	 * For these picker buttons the button text is the chosen value, so an empty text means nothing
	 * has been chosen yet.
	 */
	Button countryButton;
	Button stateButton;
	Button termsButton;
	
	EditText addressEdit;
	Button secretQuestionButton;
	CheckBox termsCheckBox;
	EditText firstNameEdit;
	EditText lastNameEdit;
	EditText emailEdit;
	EditText emailConfirmEdit;
	EditText cityEdit;
	EditText answerEdit;
	EditText postalCodeEdit;
	EditText provinceEdit;
	
	FrameLayout emailFrame;
	FrameLayout emailConfirmFrame;
	FrameLayout cityFrame;
	FrameLayout addressFrame;
	FrameLayout stateFrame;
	FrameLayout provinceFrame;
	FrameLayout postalCodeFrame;
	
	TextView postalCodeLabel;
	
	Button genderButton;
	
	CenteredListView countryPicker;
	CenteredListView statePicker;
	
	/**
	 * Each adapter also stores the picker's current index, which the dialogs' OK handlers read.
	 */
	Adapter countryAdapter;
	Adapter stateAdapter;
	
	String termsUrl = "";
	/**
	 * Built in onCreate from localized strings; signUpVIP sends only the first character of the
	 * chosen entry.
	 */
	String[] genderList;
	
	/**
	 * Set by initLocationView from the country button text and read by sumbitButtonClick to choose
	 * its required-field set.
	 */
	private Boolean isCountryUSA = false;
	/**
	 * Becomes true after any zip check that does not return code 0, whether the check rejected the
	 * zip or failed with an exception, and stays true for the rest of the activity.
	 */
	private Boolean userWasWarned = false;

	/**
	 * Filled from the account reply. It is read by initView (email state), initPickers ("geo") and
	 * codeClick ("nopass").
	 */
	private Map<String, String> user_info = new HashMap<String, String>();
	
	/**
	 * Country code used to preselect the country picker when the account reply gives no usable geo
	 * country.
	 */
	private String user_location = "US";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_registration_layout);
        
        genderList = new String[]{getString(R.string.male), getString(R.string.female)};
        
        confirmButton = (Button)findViewById(R.id.confirmButton);        
        
        genderButton = (Button)findViewById(R.id.genderButton);        
        countryButton = (Button)findViewById(R.id.countryButton);
        stateButton = (Button)findViewById(R.id.stateButton);
        secretQuestionButton = (Button)findViewById(R.id.secretQuestionButton);
        termsButton = (Button)findViewById(R.id.termsButton);
        
        firstNameEdit = (EditText)findViewById(R.id.firstNameEdit);
        lastNameEdit = (EditText)findViewById(R.id.lastNameEdit);
        
        emailEdit = (EditText)findViewById(R.id.emailEdit);
        emailConfirmEdit = (EditText)findViewById(R.id.emailConfirmEdit);
        answerEdit = (EditText)findViewById(R.id.answerEdit);
        
        cityEdit = (EditText)findViewById(R.id.cityEdit);
        addressEdit = (EditText)findViewById(R.id.addressEdit);
        postalCodeEdit = (EditText)findViewById(R.id.postalCodeEdit);
        provinceEdit = (EditText)findViewById(R.id.provinceEdit);
        termsCheckBox = (CheckBox)findViewById(R.id.termsCheckBox);
        
        postalCodeLabel = (TextView)findViewById(R.id.postalCodeLabel);
        
        cityFrame = (FrameLayout)findViewById(R.id.cityFrame);
        addressFrame = (FrameLayout)findViewById(R.id.addressFrame);
        stateFrame = (FrameLayout)findViewById(R.id.stateFrame);
        provinceFrame = (FrameLayout)findViewById(R.id.provinceFrame);
        postalCodeFrame = (FrameLayout)findViewById(R.id.postalCodeFrame);
        emailFrame = (FrameLayout)findViewById(R.id.emailFrame);
        emailConfirmFrame = (FrameLayout)findViewById(R.id.emailConfirmFrame);
        
        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Next, Done, or a hardware Enter key-down all move on from the last name. Gender
               // is a button, not a text field, so focus cannot pass to it; instead the keyboard
               // is hidden and performClick opens the gender dialog. Returning true consumes the
               // action.
               if (actionId == EditorInfo.IME_ACTION_NEXT 
            		   || actionId == EditorInfo.IME_ACTION_DONE
            		   || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            	   
            	   InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            	   imm.hideSoftInputFromWindow(lastNameEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	   genderButton.performClick();
            	   
                   return true;
               }
               return false;
            }
        });
        
        getPlayerInfo();
        BaseActivity.logEvent("CR_start_complete_registration");
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
    protected void onStop() {
    	super.onStop();
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		logEditTextEvent();
	}
    
    public void cancelButtonClick(View v){
    	finish();
    }

    /**
     * The checks run in order: required fields, then email match, then terms. Each later check
     * runs only if valid is still true, so errorString holds the first failure. Example: a USA
     * form with an empty postal code stops at vip_signup_validation, and the email and terms
     * checks are skipped.
     */
    public void sumbitButtonClick(View v){
    	String errorString = null;
    	boolean valid = true;
    	// The USA set also requires postal code and state; the other set requires neither postal
    	// code nor province.
    	if (isCountryUSA) {
			if (genderButton.getText().length() <= 0 || 
				countryButton.getText().length() <= 0 || 
				secretQuestionButton.getText().length() <= 0 || 
				firstNameEdit.getText().length() <= 0 || 
				lastNameEdit.getText().length() <= 0 || 
				emailEdit.getText().length() <= 0 || 
				postalCodeEdit.getText().length() <= 0 || 
				stateButton.getText().length() <= 0 || 
				emailConfirmEdit.getText().length() <= 0 ||
				answerEdit.getText().length() <= 0 ||
	            cityEdit.getText().length() <= 0 || 
	            addressEdit.getText().length() <= 0){
				errorString = getResources().getString(R.string.vip_signup_validation);
	    		valid = false;
			}	
    	}
    	else{
    		if (genderButton.getText().length() <= 0 || 
    			countryButton.getText().length() <= 0 || 
    			secretQuestionButton.getText().length() <= 0 || 
    			firstNameEdit.getText().length() <= 0 || 
    			lastNameEdit.getText().length() <= 0 || 
    			emailEdit.getText().length() <= 0 || 
    			emailConfirmEdit.getText().length() <= 0 ||
    			answerEdit.getText().length() <= 0 ||
                cityEdit.getText().length() <= 0 || 
                addressEdit.getText().length() <= 0){
    			errorString = getResources().getString(R.string.vip_signup_validation);
        		valid = false;
    		}
    	}
    	if(valid){
    		if(!emailConfirmEdit.getText().toString().equals(emailEdit.getText().toString())){
				errorString = getResources().getString(R.string.vip_signup_validation2);
	    		valid = false;
    		}	
    	}
    	if(valid){
    		if (!termsCheckBox.isChecked()){
				errorString = getResources().getString(R.string.vip_signup_validation3);
	    		valid = false;
    		}
    	}
    	if(valid){
    		// The zip is checked before registering until the check has warned the user once.
    		// After that the form is submitted straight away, and the server's own zip rejection
    		// (code 38) is shown if it still fails.
    		if (userWasWarned){
    			signUpVIP();	
    		}
    		else{
    			checkZip();
    		}
    	}
    	else{
    		// Shows the first failure with a literal "Error" title, unlike the string-resource
    		// titles used elsewhere.
    		MessageBox.show(this, "Error", errorString);
    	}
    }
    
    /**
     * Logs one event per non-empty field or checked box. Postal code, state, country and province
     * have no event here.
     */
    private void logEditTextEvent(){
		logEvent("CR_back_pressed_button");
		if (firstNameEdit.getText().length() > 0){
			logEvent("CR_edit_first_name");
		}
		if (lastNameEdit.getText().length() > 0){
			logEvent("CR_edit_last_name");
		}
		if (genderButton.getText().length() > 0){
			logEvent("CR_edit_gender");
		}
		if (cityEdit.getText().length() > 0){
			logEvent("CR_edit_city");
		}
		if (addressEdit.getText().length() > 0){
			logEvent("CR_edit_address");
		}
		if (emailEdit.getText().length() > 0){
			logEvent("CR_edit_email");
		}
		if (emailConfirmEdit.getText().length() > 0){
			logEvent("CR_edit_repeat_email");
		}
		if (secretQuestionButton.getText().length() > 0){
			logEvent("CR_edit_secret_question");
		}
		if (answerEdit.getText().length() > 0){
			logEvent("CR_edit_answer");
		}
		if (termsCheckBox.isChecked()){
			logEvent("CR_check_read_and_agree_terms");
		}
    }
    
    private void signUpVIP(){
	    // Fields are read and posted inside doInBackground, and the reply code is handled in
	    // onPostExecute, which dismisses the progress dialog first.
	    AsyncTask<Void, Void, Map<String, String>> updateTask = new AsyncTask <Void, Void, Map<String, String>>() {
	        private ProgressDialog dialog;
	        
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = SafeProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
			}
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				// The button shows a country name, and CountriesManager.getCode maps it to the
				// code sent as "country".
				String shortCountry = CountriesManager.getCode(countryButton.getText().toString());
				// Stays -1 if the button text matches no entry of secretQuestionsList. Otherwise
				// it takes the value from secretQuestionIndexes at the matching position, and a
				// later match overwrites an earlier one. Example: a match at position 2 sends
				// secretQuestionIndexes[2].
				int secretQuestion = -1;

	    		for (int i = 0; i < ManageAccountActivity.secretQuestionsList.length; i++) {
	    			if(ManageAccountActivity.secretQuestionsList[i].compareTo(secretQuestionButton.getText().toString()) == 0){
	    				secretQuestion = ManageAccountActivity.secretQuestionIndexes[i];
	    			}
	    		}
	    		Map<String, String> dataMap = new HashMap<String, String>();
	    		dataMap.put("first_name", firstNameEdit.getText().toString());
	    		dataMap.put("last_name", lastNameEdit.getText().toString());
	    		// Sends the first character of the localized gender label chosen from genderList.
	    		dataMap.put("gender", genderButton.getText().toString().substring(0, 1));
	    		dataMap.put("country", shortCountry);
	    		dataMap.put("city", cityEdit.getText().toString());
	    		dataMap.put("address", addressEdit.getText().toString());
	    		// Both state and province are sent for every country; whichever frame is hidden
	    		// still sends whatever text its view holds.
	    		dataMap.put("state", stateButton.getText().toString());
	    		dataMap.put("province", provinceEdit.getText().toString());
	    		dataMap.put("zip", postalCodeEdit.getText().toString());
	    		dataMap.put("email", emailEdit.getText().toString());
	    		dataMap.put("question", Integer.toString(secretQuestion));
	    		dataMap.put("answer", answerEdit.getText().toString());
	    		// Always "1", because sumbitButtonClick reaches this only with the terms box
	    		// checked.
	    		dataMap.put("terms", Integer.toString(1));
	    		
	    		try {
					return ApiWrapper.requestAction("vip_register", dataMap);
				} catch (Exception e) {
					Log.e(TAG, "VIP registration failed.");
					logEvent("CR_fail_complete_registration");
					return null;
				}			
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
		        dialog.dismiss();
		        // A null result or a reply without "code" keeps BAD_RESPONSE.
		        int code = BAD_RESPONSE;
		        if(result != null){
		        	if(result.get("code") != null){
		        		code = Integer.parseInt(result.get("code"));
		        	}
		        }
		        switch (code) {
		        	// Success shows a non-cancelable dialog, so the user must press OK. OK starts
		        	// a LoginTask built from the user, password and session held by the HTTPClient
		        	// singleton.
		        	case 0:
		        		AlertDialog.Builder resultDialog = new AlertDialog.Builder(VipSignupActivity.this);
		        		resultDialog.setCancelable(false);
		        		resultDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
		        								@Override
		        								public void onClick(DialogInterface dialog, int which) {
		        									HTTPClient cl = HTTPClient.getInstance();
		        									LoginTask loginTask = new LoginTask(VipSignupActivity.this, currentTcpClient,
		        																		cl.getUser(), cl.getPassword(),cl.getSession(), null);
		        							        loginTask.setShowsProgressDialog();
		        							        loginTask.execute();
		        								}
		        							});
		        		resultDialog.setMessage(R.string.vip_signup_congratulations).setTitle(R.string.success).create().show();
		        		logEvent("CR_success_complete_registration");
		        		break;
		        	// Codes 38 (bad zip) and 33 (bad email) show specific messages and, unlike the
		        	// default branch, log no failure event.
		        	case 38:
		        		MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
		        		break;
		        	case 33:
		        		MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_email);
		        		break;
		        	default:
		        		MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed);
		        		logEvent("CR_fail_complete_registration");
		        		break;	
		        }
			}
		};
		updateTask.execute();    	
    }
    
    private void checkZip(){
    	// Sends the zip, city and state text for every country, not only USA.
    	AsyncTask<Void, Void, Map<String, String>> task = new AsyncTask<Void, Void, Map<String, String>>() {
    		private ProgressDialog dialog;
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			dialog = SafeProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
    		}
    		
    		@Override
    		protected Map<String, String> doInBackground(Void... params) {
    			Map<String, String> options = new HashMap<String, String>();
    			options.put("zip", postalCodeEdit.getText().toString());
    			options.put("city", cityEdit.getText().toString());
    			options.put("state", stateButton.getText().toString());
    			try {
    				return ApiWrapper.requestAction("checkzip", options);
    			} catch (Exception e) {
    				Log.e(TAG, "Zip code checking failed.");					
    				return null;
    			}
    		}
    		
    		@Override
    		protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				dialog.dismiss();
				int code = BAD_RESPONSE;
				if(result != null){
					if(result.get("code") != null){
						code = Integer.parseInt(result.get("code"));
					}
				}
				
				// Code 0 chains straight into signUpVIP. Any other code, including BAD_RESPONSE
				// from a thrown request, sets userWasWarned and shows the bad-zip message, so the
				// next valid submit posts the registration without checking the zip again.
				switch (code) {
					case 0:
						signUpVIP();
						break;					
					default:
						userWasWarned = true;
						MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
						break;	
				} 
    		}
		};
		task.execute();
    }
    
    public void termsButtonClick(View v){
		// Logs the click and opens WebViewActivity.
		logEvent("CR_click_read_terms");
		Intent intent = new Intent(VipSignupActivity.this, WebViewActivity.class);
		intent.putExtra("https://gameclubusa.com/wp/terms.html?lang=%s", true);
		startActivity(intent);
    }
    
    public void codeClick(View v) {
    	logEvent("CR_click_already_filled");
    	Intent intent = new Intent(VipSignupActivity.this, ConfirmSignupActivity.class);
    	// Passes the account's "nopass" value, which is null if the account reply lacked it or
    	// never arrived.
    	intent.putExtra("noPass", user_info.get("nopass"));
    	startActivity(intent);
    }
    
    /**
     * Branches on email_verified. "N" shows the confirm button and clears both email fields. Any
     * other value, when an email_new entry exists, shows the confirm button and both email frames.
     * "Y" without email_new hides them and fills both fields with the stored email, so the
     * required-field and match checks pass. A missing key only hides the confirm button.
     */
    private void initView() {
    	initPickers();
    	if (user_info.get("email_verified") != null) {
	    	if (user_info.get("email_verified").equals("N")){
	    		confirmButton.setVisibility(Button.VISIBLE);
	    		emailEdit.setText(null);
	    		emailConfirmEdit.setText(null);
	    	}
	    	else if (user_info.containsKey("email_new")) {
	    		confirmButton.setVisibility(Button.VISIBLE);
	    		emailFrame.setVisibility(FrameLayout.VISIBLE);
	    		emailConfirmFrame.setVisibility(FrameLayout.VISIBLE);
	    	}
	    	else if (user_info.get("email_verified").equals("Y")){
	    		confirmButton.setVisibility(Button.GONE);
	    		emailFrame.setVisibility(FrameLayout.GONE);
	    		emailConfirmFrame.setVisibility(FrameLayout.GONE);
	    		emailEdit.setText(user_info.get("email"));
	    		emailConfirmEdit.setText(user_info.get("email"));
	    	}
    	} else {
    		confirmButton.setVisibility(Button.GONE);
    	}
    }
    
    private void initLocationView() {
    	// Compares the displayed country name to "USA", ignoring case. It shows the state or the
    	// province frame to match, sets isCountryUSA for validation and switches the postal code
    	// label.
    	if(countryButton.getText().toString().equalsIgnoreCase("USA")){
    		isCountryUSA = true;
        	stateFrame.setVisibility(FrameLayout.VISIBLE);
        	provinceFrame.setVisibility(FrameLayout.GONE);
        	postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5_2));
    	}
    	else{    		
    		isCountryUSA = false;
    		provinceFrame.setVisibility(FrameLayout.VISIBLE);
    		stateFrame.setVisibility(FrameLayout.GONE);
        	postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
    	}
    	cityFrame.setVisibility(FrameLayout.VISIBLE);
    	addressFrame.setVisibility(FrameLayout.VISIBLE);
    	postalCodeFrame.setVisibility(FrameLayout.VISIBLE);    	
    }
    
    private void initPickers() {
    	
    	AlertDialog.Builder countryBuilder = new AlertDialog.Builder(this);
    	
    	View countryView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
    	
    	try {
    		// "geo" holds a JSON string. If it parses and has a "country" entry, that entry
    		// replaces the default location; otherwise the JSONException is caught and the default
    		// stays.
    		if (user_info.get("geo") != null) {
    			JSONObject jsonGeo = new JSONObject(user_info.get("geo"));
    			user_location = jsonGeo.getString("country");
    		}
		} catch (JSONException e) {
			// keep the default location
		}
    	
    	countryPicker = (CenteredListView)countryView.findViewById(R.id.yearPicker);
    	countryAdapter = new Adapter(this, CountriesManager.countryList());
    	countryPicker.setAdapter(countryAdapter);
    	countryPicker.setCellHeight(DIPConvertor.dptopx(48));
    	// getIndexCountry returns 0 when the code is not found, so the first country in the list
    	// is preselected.
    	countryPicker.setSelectedIndex(getIndexCountry(user_location));
    	countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPosition()));
    	// Shows the preselected country on the button before the dialog is ever opened.
    	countryButton.setText(CountriesManager.countryList().get(getIndexCountry(user_location)));
    	// The adapter's position follows picker scrolls. It starts at the index the picker was
    	// preselected to, and OK in the country dialog reads this position.
    	countryAdapter.setCurrentPosition(getIndexCountry(user_location));
    	countryPicker.setInfinite(false);
    	
    	// Runs once here so the state/province layout and isCountryUSA match the preselected
    	// country before the user picks one.
    	initLocationView();    	
    	
    	countryBuilder.setCancelable(true);
    	countryBuilder.setView(countryView);
    	final Dialog countryDialog = countryBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK copies the entry at the adapter's stored index and re-runs the layout. Cancel
				// leaves the button and isCountryUSA unchanged, while the adapter keeps the
				// scrolled-to index.
				countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPosition()));
				initLocationView();
			}
		}).setNegativeButton(R.string.cancel, null).create();
		
		countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(CenteredListView list, int index) {
				countryAdapter.setCurrentPosition(index);
			}
		});
		
		AlertDialog.Builder stateBuilder = new AlertDialog.Builder(this);
    	
    	View stateView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
    	
    	statePicker = (CenteredListView)stateView.findViewById(R.id.yearPicker);
    	// The state list always comes from CountriesManager.USAStates, and its picker and stored
    	// index both start at the first entry.
    	stateAdapter = new Adapter(this, CountriesManager.USAStates());
    	statePicker.setAdapter(stateAdapter);
    	statePicker.setCellHeight(DIPConvertor.dptopx(48));
    	statePicker.setSelectedIndex(0);
    	stateAdapter.setCurrentPosition(0);
    	statePicker.setInfinite(false);
    	
    	stateBuilder.setCancelable(true);
    	stateBuilder.setView(stateView);
    	final Dialog stateDialog = stateBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPosition()));
			}
		}).setNegativeButton(R.string.cancel, null).create();
		
		statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(CenteredListView list, int index) {
				stateAdapter.setCurrentPosition(index);
			}
		});
		
    	// No item is preselected (-1). Tapping an item sets the button text and closes the dialog,
    	// so there is no OK button.
    	final AlertDialog genderDialog = new AlertDialog.Builder(this).setSingleChoiceItems(genderList, -1, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				genderButton.setText(genderList[which]);
				dialog.dismiss();
			}
		}).create();    	
    	
    	final AlertDialog questionDialog = new AlertDialog.Builder(this).setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button text must stay equal to a list entry, because signUpVIP finds the
				// question id by comparing this text.
				secretQuestionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
				dialog.dismiss();
			}
		}).create();
    	
    	countryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				countryDialog.show();	
			}
		});
    	
    	stateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stateDialog.show();				
			}
		});    	
    	
    	secretQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				questionDialog.show();
				
			}
		});
    	
    	genderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				genderDialog.show();
				
			}
		});
    }
    
	/**
	 * Requests the "account" action with no options and shows no progress dialog.
	 */
	private void getPlayerInfo() {
		AsyncTask<Void, Void, Map<String, String>> getPlayerInfoTask = new AsyncTask <Void, Void, Map<String, String>>() {
	        ProgressDialog dialog;
	        
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }
	        
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				try {
					return ApiWrapper.requestAction("account", null);
				} catch (Exception e) {
					Log.e(TAG, "getting player info failed.");					
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if(result != null){			
					// Only code 0 copies entries, yet initView runs for any non-null result,
					// leaving user_info empty in that case. A null result shows the try-again
					// message and never wires the pickers.
					if (Integer.parseInt(result.get("code")) == 0){
						Iterator<String> it = result.keySet().iterator();					
						while (it.hasNext()) {
							String key = it.next();
							// These four keys hold JSON objects and are flattened one level.
							// Example: "address" = {"city":"X"} becomes "address_city" = "X".
							if (!key.equals("address") && !key.equals("real_name") && !key.equals("question") && !key.equals("avatar")) {
								user_info.put(key, result.get(key));
							} else {
								// nested JSON values are flattened into "<key>_<subkey>" entries
								try {
									JSONObject json = new JSONObject(result.get(key));
									Iterator<String> keys = json.keys();
									while (keys.hasNext()) {
										String key1 = keys.next();
										user_info.put(key + "_" + key1, json.getString(key1));
									}
								} catch (JSONException e) {
									// keep the entries copied so far
								}
							}
						}
					}
					initView();	
				} else {
					MessageBox.show(VipSignupActivity.this, R.string.error, R.string.try_again);
				}
			}
		};
		getPlayerInfoTask.execute();    	
	}
	
	/**
	 * Scans the country list in order, mapping each name to its code, and returns the first index
	 * whose code equals the argument. Example: if the match is the sixth entry, it returns 5. If
	 * getCode returns null for an entry before a match, or nothing matches, it returns 0.
	 */
	private Integer getIndexCountry(String code){
		for(int i = 0; i < CountriesManager.countryList().size(); i++){
			String s = CountriesManager.getCode(CountriesManager.countryList().get(i));
			if(s == null){
				return 0;
			}
			else if(s.equals(code)){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Pairs a list with the picker's current index. Each picker's item-selected listener updates
	 * that index, and its dialog's OK handler reads it. The index starts at 0.
	 */
	private class Adapter extends ArrayAdapter<String> {
		 int position;

		 Adapter(Context context, List<String> elements) {
			 super(context, R.layout.year_list_cell, elements);
		 }		
		 
		 int getCurrentPosition() {
		     return position;
		 }
		 
		 void setCurrentPosition(int pos) {
		     position = pos;
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 StringListCell cell;    
			 
			 if (convertView != null) {
			     cell = (StringListCell)convertView;
			 }
			 else {
			     cell = (StringListCell)getLayoutInflater().inflate(R.layout.string_list_cell, null);
			 }    
			 cell.setItem(getItem(position));
			 return cell;
		 }
	}

    @Override
    public boolean isAuthorizationRequires() {
        return false;
    }
}
