package com.sebbia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A vertical picker list: every row is cellHeight high and the row in the middle of the view is the
 * selected one. When a scroll stops or a row is tapped, the nearest row is snapped to the middle
 * and, if it is another row than before, the OnItemSelectedListener is called. Lists are finite
 * (they stop with the first/last row in the middle) unless setInfinite(true) makes them repeat
 * their rows in both directions.
 */
public class CenteredListView extends ListView {

	public static interface OnItemSelectedListener {
		void onItemSelected(CenteredListView list, int index);
	}

	/** How many times an infinite list repeats the rows; it starts in the middle of them. */
	private static final int INFINITE_REPEATS = 1000;

	private ListAdapter source;
	private int cellHeight;
	private boolean infinite;
	private int selectedIndex;
	private OnItemSelectedListener onItemSelectedListener;

	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(null);
		setVerticalScrollBarEnabled(false);
		setClipToPadding(false);
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0)
					centerRow(getFirstVisiblePosition() + nearestChildToCenter());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				centerRow(position);
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		source = adapter;
		super.setAdapter(new CellAdapter());
		scrollToIndex();
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
		updatePadding();
		scrollToIndex();
	}

	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
		updatePadding();
		if (getAdapter() != null)
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		scrollToIndex();
	}

	/**
	 * Scrolls the row to the middle without calling the listener.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		scrollToIndex();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePadding();
		post(new Runnable() {
			@Override
			public void run() {
				scrollToIndex();
			}
		});
	}

	private int rowCount() {
		return source == null ? 0 : source.getCount();
	}

	private void updatePadding() {
		int pad = infinite ? 0 : Math.max(0, (getHeight() - cellHeight) / 2);
		setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
	}

	private void scrollToIndex() {
		if (rowCount() == 0) return;
		int position = infinite ? INFINITE_REPEATS / 2 * rowCount() + selectedIndex : selectedIndex;
		setSelectionFromTop(position, (getHeight() - cellHeight) / 2 - getPaddingTop());
	}

	private int nearestChildToCenter() {
		int center = getHeight() / 2, nearest = 0, best = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - center);
			if (distance < best) {
				best = distance;
				nearest = i;
			}
		}
		return nearest;
	}

	private void centerRow(int position) {
		if (rowCount() == 0) return;
		int index = position % rowCount();
		setSelectionFromTop(position, (getHeight() - cellHeight) / 2 - getPaddingTop());
		if (index != selectedIndex) {
			selectedIndex = index;
			if (onItemSelectedListener != null)
				onItemSelectedListener.onItemSelected(this, index);
		}
	}

	/**
	 * Gives every row of the source the cell height and repeats the rows of an infinite list.
	 */
	private class CellAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return infinite ? rowCount() * INFINITE_REPEATS : rowCount();
		}

		@Override
		public Object getItem(int position) {
			return source.getItem(position % rowCount());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return source.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return source.getItemViewType(position % rowCount());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = source.getView(position % rowCount(), convertView, parent);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					cellHeight > 0 ? cellHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
			return cell;
		}
	}
}
