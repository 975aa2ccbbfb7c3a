/*
 * Looks the player up by the pid in the intent, using the data provider of this screen's TCP
 * client. It fills in the name, the rating text with its band mark beside it, and the medium
 * avatar. Avatars are initialised first.
 */
package com.syvavex.base.chat;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.sebbia.utils.UserHelper;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;

/**
 * Shows one player ("PLAYER_EXTRA" = pid): name, rating and avatar, as the data provider knows
 * them.
 */
public class ChatPlayerInfoActivity extends BaseActivity {

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_info_layout);
		Avatar.initAvatars(this);

		// A missing extra gives pid -1. A null result closes the screen before any view is filled.
		Player player = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getPlayer(getIntent().getIntExtra("PLAYER_EXTRA", -1));
		if (player == null) {
			// the player has left the server meanwhile
			finish();
			return;
		}
		((TextView) findViewById(R.id.player_info_name)).setText(player.getName());
		TextView ratingView = (TextView) findViewById(R.id.player_info_rating);
		ratingView.setText(getString(R.string.player_info_rating, player.getRating()));
		// The mark sits to the left of the rating text, at the drawable's own size.
		ratingView.setCompoundDrawablesWithIntrinsicBounds(UserHelper.getRatingDrawableByRatingPoint(this, player.getRating()), null, null, null);
		((ImageView) findViewById(R.id.player_info_avatar)).setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
	}
}
