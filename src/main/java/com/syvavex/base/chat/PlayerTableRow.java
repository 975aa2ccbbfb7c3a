/*
 * Built from a layout. onFinishInflate finds the three child views and sets the name's click
 * handler once, and setItem fills them for a player, so setItem must come after inflation. The
 * click reads the player field when it fires, so it opens whichever player was set last.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sebbia.utils.UserHelper;
import com.syvavex.base.R;
import com.syvavex.base.model.Player;

/**
 * Row of one player in a players list: avatar, name and rating mark. The name opens the player's
 * info screen.
 */
public class PlayerTableRow extends LinearLayout {

	private ImageView avatarView;
	private TextView nameView;
	private ImageView ratingView;
	private Player player;

	public PlayerTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		avatarView = (ImageView) findViewById(R.id.player_avatar);
		nameView = (TextView) findViewById(R.id.player_name);
		ratingView = (ImageView) findViewById(R.id.player_rating_color);
		nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ChatPlayerInfoActivity.class);
				// Passed under "PLAYER_EXTRA", the key ChatPlayerInfoActivity reads the pid from.
				intent.putExtra("PLAYER_EXTRA", player.getPid());
				getContext().startActivity(intent);
			}
		});
	}

	public void setItem(Player player) {
		this.player = player;
		nameView.setText(player.getName());
		// The mark comes from the rating band; this row uses the small avatar size.
		ratingView.setImageDrawable(UserHelper.getRatingDrawableByRatingPoint(getContext(), player.getRating()));
		avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.SMALL));
	}
}
