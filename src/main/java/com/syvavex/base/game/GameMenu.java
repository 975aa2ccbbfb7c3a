/*
 * Buttons are kept in the order they were added, each with a visibility flag that starts as true.
 * show copies the visible buttons into a fresh list and builds a grid dialog from it. A click's
 * position is mapped back through that list to the button's id. Changing visibility or icons
 * affects only later calls to show.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-game menu: buttons with an icon and a title, shown as a grid in a dialog. Only the
 * visible buttons are shown; a click closes the dialog and reports the button's id.
 */
public class GameMenu {
	public interface OnItemClickListener {
		void onItemClick(int id);
	}

	public static class Item {
		private final int id;
		private final int titleRes;
		/**
		 * Not final, unlike the title, so setImageRes can change the icon; the change appears the
		 * next time the menu opens.
		 */
		private int imageRes;
		private boolean visible = true;

		Item(int id, int titleRes, int imageRes) {
			this.id = id;
			this.titleRes = titleRes;
			this.imageRes = imageRes;
		}

		public void setImageRes(int imageRes) {
			this.imageRes = imageRes;
		}
	}

	private final Context context;
	private final OnItemClickListener listener;
	private final List<Item> items = new ArrayList<Item>();

	public GameMenu(Context context, OnItemClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void addButton(int id, int titleRes, int imageRes) {
		items.add(new Item(id, titleRes, imageRes));
	}

	public void setVisibility(int id, boolean visible) {
		Item item = getItemById(id);
		// An unknown id is ignored.
		if (item != null) {
			item.visible = visible;
		}
	}

	/**
	 * @return the button with that id, or null
	 */
	public Item getItemById(int id) {
		// Linear search; when ids repeat, the first button added wins.
		for (Item item : items) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	public void show(int columnsCount) {
		final List<Item> visibleItems = new ArrayList<Item>();
		for (Item item : items) {
			if (item.visible) {
				visibleItems.add(item);
			}
		}
		GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.game_menu, null);
		grid.setNumColumns(columnsCount);
		grid.setAdapter(new ArrayAdapter<Item>(context, R.layout.game_menu_item, visibleItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.game_menu_item, parent, false);
				Item item = getItem(position);
				((ImageView) view.findViewById(R.id.game_menu_item_icon)).setImageResource(item.imageRes);
				((TextView) view.findViewById(R.id.game_menu_item_title)).setText(item.titleRes);
				return view;
			}
		});
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(grid).create();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes visibleItems, not items. With buttons A, B and C and B
				// hidden, position 1 is C. The dialog closes before the listener runs.
				dialog.dismiss();
				listener.onItemClick(visibleItems.get(position).id);
			}
		});
		dialog.show();
	}
}
