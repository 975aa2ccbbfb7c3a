/*
 * Shows the signed-in player's account details and opens a separate screen for each field that can
 * be changed. refresh() fetches the "account" action off the main thread, flattens the response
 * into userInfo and fills the labels, avatar and email-verification row. The change* and
 * verifyEmail handlers read userInfo to prefill their intents. Screens started with CHANGE_INFO
 * trigger another refresh() when they return OK and ask for it. Purchase results are passed on to
 * the PurchaseHelper that buyTickets() creates.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.ParseUtils;
import com.sebbia.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountActivity extends BaseActivity {
	/**
	 * Request code for every child screen whose result may ask for a reload; changePassword and
	 * cashOut use startActivity, so they never report back here.
	 */
	final int CHANGE_INFO = 0;
	
	static final String GET_AVATAR_URL = "http://www.avatars.example/cgi-bin/get_avatar.plx?size=6&uid=";
	
	/**
	 * Intent extra keys shared with the change screens; EXTRA_ACTIVITY_REFRESH is the boolean a
	 * child sets to request a refresh() on return.
	 */
	public static final String EXTRA_ACTIVITY_REFRESH = "EXTRA_ACTIVITY_REFRESH", 
			EXTRA_LOGIN = "EXTRA_LOGIN", EXTRA_NEW_PASSWD = "EXTRA_NEW_PASSWD",
			EXTRA_OLD_PASSWD = "EXTRA_OLD_PASSWD",
			EXTRA_EMAIL = "EXTRA_EMAIL",
			EXTRA_FIRSTNAME = "EXTRA_FIRSTNAME", EXTRA_LASTNAME = "EXTRA_LASTNAME",
			EXTRA_COUNTRY = "EXTRA_COUNTRY", EXTRA_CITY = "EXTRA_CITY", EXTRA_STATE = "EXTRA_STATE",
			EXTRA_PROVINCE = "EXTRA_PROVINCE", EXTRA_ADDRESS = "EXTRA_ADDRESS", EXTRA_POSTAL_CODE = "EXTRA_POSTAL_CODE",
			EXTRA_QUESTION = "EXTRA_QUESTION", EXTRA_ANSWER = "EXTRA_ANSWER", EXTRA_CONFIRM_NEW_PASSWD = "EXTRA_CONFIRM_NEW_PASSWD";
	/**
	 * Read from application resources when the class loads, so BaseApplication.getInstance() must
	 * already return an instance by then.
	 */
	public static final String[] secretQuestionsList = BaseApplication.getInstance().getResources().getStringArray(R.array.secret_questions);
	/**
	 * Server question id for each position of secretQuestionsList: position i shows
	 * secretQuestionsList[i] for server id secretQuestionIndexes[i], e.g. id 5 is position 3.
	 * refresh() scans this array up to secretQuestionsList.length, so both arrays need the same
	 * length.
	 */
	public static final int[] secretQuestionIndexes = {1, 3, 2, 5, 4};
	
	/**
	 * Filled anew by each refresh(), so only the keys of the latest response stay.
	 */
	Map<String, String> userInfo = new HashMap<String, String>();
	Button iconButton, loginButton, passwdButton, questionButton, nameButton, addressButton, emailButton,
	buyTicketsButton, cashoutButton, viewAccButton, verifyButton;
	
	ViewGroup payedFeatures;
	ImageView userIcon;
	TextView loginLabel, passwdLabel, questionLabel, nameLabel,	addressLabel, emailLabel, verifyLabel;
	
	PurchaseHelper mPurchaseHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_account_layout);
		// Views must be bound before refresh(), because its onPostExecute writes straight into
		// these fields.
		initControls();
		refresh();
		// refresh() only starts a background task; its onPostExecute is posted to the main thread
		// and runs after onCreate returns, so the avatars are set up before Avatar.getAvatar is
		// called there.
		Avatar.initAvatars(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions are needed: a child that is cancelled, or that returns OK without the
		// extra, leaves the shown data as it was.
		if (requestCode == CHANGE_INFO && resultCode == RESULT_OK){
			if (data.getBooleanExtra(EXTRA_ACTIVITY_REFRESH, false))
				refresh();
		}
		// The purchase request code is passed on to the purchase helper. mPurchaseHelper is only
		// assigned in buyTickets().
		if (requestCode == PurchaseHelper.PURCHASE_REQUEST_CODE) {
			mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	public void buyTickets() {
		// Each tap builds a fresh helper and replaces the previous one, so purchase results go to
		// the latest instance.
		mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
		logEvent("buy_tickets_manage_account");
    }
	
	private void initControls(){
		iconButton = (Button) findViewById(R.id.iconButton);
		loginButton = (Button) findViewById(R.id.loginButton);
		passwdButton = (Button) findViewById(R.id.passwdButton);
		questionButton = (Button) findViewById(R.id.questionButton);
		nameButton = (Button) findViewById(R.id.nameButton);
		addressButton = (Button) findViewById(R.id.addressButton);
		emailButton = (Button) findViewById(R.id.emailButton);
		payedFeatures = (ViewGroup) findViewById(R.id.payedFeatures);
		buyTicketsButton = (Button) findViewById(R.id.buyTicketsButton);
		cashoutButton = (Button) findViewById(R.id.cashoutButton);
		viewAccButton = (Button) findViewById(R.id.viewAccButton);
		verifyButton = (Button) findViewById(R.id.verifyButton);
		
		userIcon = (ImageView) findViewById(R.id.userIcon);
		loginLabel = (TextView) findViewById(R.id.loginLabel);
		passwdLabel = (TextView) findViewById(R.id.passwdLabel);
		questionLabel = (TextView) findViewById(R.id.questionLabel);
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		addressLabel = (TextView) findViewById(R.id.addressLabel);
		emailLabel = (TextView) findViewById(R.id.emailLabel);
		verifyLabel = (TextView) findViewById(R.id.verifyLabel);
		
		buyTicketsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyTickets();
			}
		});
		
		viewAccButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ManageAccountActivity.this, BalanceActivity.class);
				startActivity(i);				
			}
		});
		
		// In ONLY_FREE mode the whole group of paid actions is hidden; the listeners above stay
		// attached.
		if (Mode.getCurrentMode() == Mode.ONLY_FREE)
			payedFeatures.setVisibility(View.GONE);
	}
	
	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
	
	public void changeAvatar(View v){
		Intent i = new Intent(this, ChangeIconActivity.class);
		int avatar_id;
		try{
			// The server id is stored one-based and the picker takes a zero-based index, e.g. "5"
			// becomes 4.
			avatar_id = Integer.parseInt(userInfo.get("avatar_id")) - 1;
		}catch(Exception e){
			// A missing or non-numeric "avatar_id" (null or "" after refresh) falls back to index
			// 2.
			avatar_id = 2;
		}
		i.putExtra("avatar_id", avatar_id);
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void changeLogin(View v){
		Intent i = new Intent(this, ChangeLoginActivity.class);
		i.putExtra(EXTRA_LOGIN, userInfo.get("login_name"));
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void changePassword(View v){
		Intent i = new Intent(this, ChangePasswordActivity.class);
		// Passes the raw "nopass" value, or null if refresh() has not filled userInfo yet.
		i.putExtra("noPass", userInfo.get("nopass"));
		startActivity(i);
	}
	
	public void changeSecretQuestion(View v){
		Intent i = new Intent(this, ChangeQuestionActivity.class);
		i.putExtra(EXTRA_ANSWER, userInfo.get("question_answer"));
		String question = userInfo.get("question_question");
		// The server sends the literal string "null" for an unset question, which refresh() stores
		// as ""; both map to 0 along with a missing key.
		i.putExtra(EXTRA_QUESTION, question == null || question.equals("null") || question.length() == 0 ? 0 : Integer.parseInt(question));
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void changeName(View v){
		Intent i = new Intent(this, ChangeNameActivity.class);
		i.putExtra(EXTRA_FIRSTNAME, userInfo.get("real_name_first_name"));
		i.putExtra(EXTRA_LASTNAME, userInfo.get("real_name_last_name"));
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void changeAddress(View v){
		Intent i = new Intent(this, ChangeAddressActivity.class);
		i.putExtra(EXTRA_COUNTRY, userInfo.get("address_country"));
		i.putExtra(EXTRA_CITY, userInfo.get("address_city"));
		i.putExtra(EXTRA_ADDRESS, userInfo.get("address_street"));
		i.putExtra(EXTRA_PROVINCE, userInfo.get("address_province"));
		i.putExtra(EXTRA_POSTAL_CODE, userInfo.get("address_zip"));
		i.putExtra(EXTRA_STATE, userInfo.get("address_state"));
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void changeEmail(View v){
		Intent i = new Intent(this, ChangeEmailActivity.class);
		i.putExtra(EXTRA_EMAIL, userInfo.get("email"));
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void verifyEmail(View v){
		Intent i = new Intent(this, ConfirmSignupActivity.class);
		i.putExtra("noPass", userInfo.get("nopass"));
		startActivityForResult(i, CHANGE_INFO);
	}
	
	public void cashOut(View v){
		Intent i = new Intent(this, CashoutActivity.class);
		startActivity(i);		
	}
	
	private void refresh(){
		// The dialog is shown in onPreExecute and dismissed first thing in onPostExecute, so it
		// disappears on both success and failure.
		new AsyncTask<Void, Void, Map<String, String>>(){
			ProgressDialog pD;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pD = SafeProgressDialog.show(ManageAccountActivity.this, getString(R.string.loading), getString(R.string.wait));
			}
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> result = null;
				try {
					// Any exception is swallowed and yields null, which onPostExecute reports as a
					// generic try-again error.
					result = ApiWrapper.requestAction("account", null);
				} catch (Exception e) {
				}				
				return result;
			}
			
			protected void onPostExecute(Map<String, String> responce) {
				super.onPostExecute(responce);
				pD.dismiss();
				if (responce != null){
					// Code 0 means success; any other code shows the server's "descr" text and
					// keeps the previous userInfo untouched.
					if (Integer.parseInt(responce.get("code")) == 0) {
						loginLabel.setText(responce.get("login_name"));
						
						// The literal "null" becomes "" in the response itself, so the copy loop
						// below also stores "".
						if (!responce.get("email").equals("null")) emailLabel.setText(responce.get("email"));
						else{ responce.put("email", ""); emailLabel.setText(responce.get("email")); }
							
						// Cleared only after success, so keys absent from this response do not
						// survive from the last one.
						userInfo.clear();
						Set<String> keys = responce.keySet();
						for (String key : keys){
							// nested JSON objects are flattened into "<key>_<subkey>" entries
							if (key.equals("address") || key.equals("real_name") || key.equals("question") || key.equals("avatar")){
								try {
									JSONObject object = new JSONObject(responce.get(key));
									Iterator<String> keyIterator = object.keys();
									while (keyIterator.hasNext()) {
										String jKey = keyIterator.next();
										// Example: "address" = {"city":"Oslo","zip":"null"} yields
										// "address_city" = "Oslo" and "address_zip" = "". A value
										// that is not valid JSON is skipped and adds no keys for
										// that field.
										if (!object.getString(jKey).equals("null"))
											userInfo.put(key + "_" + jKey, object.getString(jKey));
										else userInfo.put(key + "_" + jKey, "");
									}
								} catch (JSONException e) {
									
								}
							}else{
								if (!responce.get(key).equals("null"))
									userInfo.put(key, responce.get(key));										
								else userInfo.put(key, "");	
							}								
						}
							
						// After flattening, the question id sits under "question_question"; it is
						// converted with ParseUtils.objToInt.
						int question_index = ParseUtils.objToInt(userInfo.get("question_question"));
						int i;
						// Linear search for the position whose server id matches; e.g. id 2 stops
						// at i = 2.
						for (i = 0; i < secretQuestionsList.length; i++) if (secretQuestionIndexes[i] == question_index) break;
						// If no position matches, such as an unset question, the loop ends at
						// length and the first question is shown.
						if (i == secretQuestionsList.length) questionLabel.setText(secretQuestionsList[0]);
						else questionLabel.setText(secretQuestionsList[i]);	
						
						nameLabel.setText(userInfo.get("real_name_first_name") + " " + userInfo.get("real_name_last_name"));
						addressLabel.setText(userInfo.get("address_street") + ", " + userInfo.get("address_city"));
						
						// Same one-based to zero-based shift as changeAvatar, but without a
						// fallback, so a missing or empty "avatar_id" throws here.
						int avatar_id = Integer.parseInt(userInfo.get("avatar_id")) - 1;
						Bitmap ava = Avatar.getAvatar(Player.AvatarSize.MEDIUM, avatar_id);						
						userIcon.setImageBitmap(ava);							
						if(ava!=null){
							Player p = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
							if (p != null){
	    						// Indices 1 to 31 are stored on the player as a built-in avatar
	    						// number; any other index stores the bitmap itself.
	    						if (avatar_id >= 1 && avatar_id <= 31)
	    							p.setStandartAvatar(avatar_id);			    						
	    						else p.setAvatar(Player.AvatarSize.MEDIUM, ava);
							}
	    				}				

	    				verifyButton.setVisibility(View.VISIBLE);
	    				verifyLabel.setVisibility(View.VISIBLE);
	    				// An unverified current email is shown for verification. Otherwise a
	    				// pending "email_new" is shown. If neither applies, the verify row made
	    				// visible above is hidden again.
	    				if (userInfo.get("email_verified").equals("N")){
	    					verifyLabel.setText(userInfo.get("email"));
	    				}else if (userInfo.containsKey("email_new")){
	    					verifyLabel.setText(userInfo.get("email_new"));
	    				}else{
	    					verifyButton.setVisibility(View.GONE);
	    					verifyLabel.setVisibility(View.GONE);
	    				}
					}
					else MessageBox.show(ManageAccountActivity.this, R.string.error, responce.get("descr"));
				}
				else MessageBox.show(ManageAccountActivity.this, R.string.error, R.string.try_again);
			}

		}.execute();
	}
	
}
