package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.OnComparatorChangedListener;

import java.util.Comparator;

/**
 * Header above the main hall's table list. It gives the order of the tables; applications whose
 * header sorts on clicks override the comparator and the listener methods. This default keeps the
 * tables in table id order, which never changes.
 */
public class MainHallTableHeader extends LinearLayout {

	private final Comparator<BaseTable> tableIdComparator = new Comparator<BaseTable>() {
		@Override
		public int compare(BaseTable bt1, BaseTable bt2) {
			return bt1.getTid() - bt2.getTid();
		}
	};

	public MainHallTableHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Comparator<BaseTable> getComparator() {
		return tableIdComparator;
	}

	public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
	}

	public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
	}

	/** Called when the server's lists change. */
	public void refresh() {
	}
}
