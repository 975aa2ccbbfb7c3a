/*
 * Lets the user pick one of the Avatar.COUNT standard avatars from a grid. onCreate loads the
 * avatar sheet and reads the current avatar from the 0-based "avatar_id" extra so the adapter can
 * mark it. A tap sends "change_avatar" with the 1-based id and remembers the 0-based position.
 * onAnswer returns that position in the result intent.
 */
package com.syvavex.base.manageaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.syvavex.base.R;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.sebbia.utils.DIPConvertor;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the standard avatars with the current one ("avatar_id" extra, 0-based) marked; a tap
 * stores the chosen one (1-based on the server) and returns it in "avatar_id".
 */
public class ChangeIconActivity extends AccountRequestActivity {
	GridView avatarGrid;
	/**
	 * Both hold 0-based grid positions; chosenAvatar has meaning only after a tap.
	 */
	int currentAvatar, chosenAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_icon_layout);
		// Must come before the adapter is attached, because Avatar.getAvatar answers null until
		// the sheet is loaded.
		Avatar.initAvatars(this);
		currentAvatar = getIntent().getIntExtra("avatar_id", 0);
		avatarGrid = (GridView) findViewById(R.id.avatarGrid);
		avatarGrid.setAdapter(new AvatarAdapter());
		avatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept 0-based for the result; the server value adds 1, so position 0 goes out as
				// "1".
				chosenAvatar = position;
				Map<String, String> params = new HashMap<String, String>();
				params.put("avatar_id", Integer.toString(position + 1));
				request("change_avatar", params);
			}
		});
	}

	@Override
	protected void onAnswer(String action, Map<String, String> result) {
		// Any answer ends the screen, and the result carries the 0-based choice, not the number
		// the server got.
		Intent data = new Intent();
		data.putExtra("avatar_id", chosenAvatar);
		finishWithRefresh(data);
	}

	private class AvatarAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Avatar.COUNT;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the view the grid hands back for recycling, when there is one.
			ImageView image = convertView != null ? (ImageView) convertView : new ImageView(ChangeIconActivity.this);
			int pad = DIPConvertor.dptopx(4);
			image.setPadding(pad, pad, pad, pad);
			image.setImageBitmap(Avatar.getAvatar(Player.AvatarSize.MEDIUM, position));
			// Resource 0 clears the background, so a recycled cell does not keep the highlight of
			// the current avatar.
			image.setBackgroundResource(position == currentAvatar ? R.color.account_selected_avatar : 0);
			return image;
		}
	}
}
