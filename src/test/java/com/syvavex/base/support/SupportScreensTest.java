/*
 * Checks two support screens with Robolectric. The help test passes a page template whose language
 * placeholder the activity fills with the app locale, then confirms the page loaded and that the
 * asset exists. The contact test sends a whitespace-only message, which is refused with a field
 * error and no intent, and then a real one, which becomes a mail intent to the support address
 * before the screen finishes.
 */
package com.syvavex.base.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.syvavex.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

	@Test
	public void helpShowsThePageOfTheAppLocale() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpAcitivity.class)
				.putExtra("file:///android_asset/help/{lang}/help.html", true);
		HelpAcitivity help = Robolectric.buildActivity(HelpAcitivity.class, intent).setup().get();
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help/en/help.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset throws if the help page is missing, so the test also proves the file
		// is packaged.
		help.getAssets().open("help/en/help.html").close();
	}

	@Test
	public void contactRefusesAnEmptyMessageAndMailsAnotherToSupport() {
		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		EditText message = (EditText) contact.findViewById(R.id.contactUsMessageEdit);
		// Only spaces count as empty: no mail intent is started and the field shows an error.
		message.setText("  ");
		contact.findViewById(R.id.contactUsSendButton).performClick();
		assertNull(shadowOf(contact).getNextStartedActivity());
		assertNotNull(message.getError());

		message.setText("The table froze");
		contact.findViewById(R.id.contactUsSendButton).performClick();
		Intent mail = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mail goes to the support address from the string resources through a mailto URI.
		assertEquals("mailto:" + contact.getString(R.string.support_email), mail.getDataString());
		assertEquals("The table froze", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The screen closes once the mail intent is started.
		assertTrue(contact.isFinishing());
	}
}
