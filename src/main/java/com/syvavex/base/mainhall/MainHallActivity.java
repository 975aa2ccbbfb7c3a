/*
 * Shows the server's tables and players in one list and keeps that list current. DataProvider
 * change callbacks copy the provider's lists into the adapter, which sorts them with the header's
 * table comparator and a name comparator. The application chooses the header and adapter classes,
 * and the adapter is built by reflection. When the provider reports a table for this user, the
 * application's game screen is started. The listeners added in onCreate are removed in onDestroy.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.utils.OnComparatorChangedListener;

import java.util.Comparator;
import java.util.List;

/**
 * The main hall: the server's tables and players, sorted by the header. Opens the game screen when
 * the user gets seated at a table.
 */
public class MainHallActivity extends BaseActivity {

	private MainHallTableHeader header;
	private MainHallAdapter adapter;
	private DataProvider dataProvider;

	/**
	 * Orders players by name ignoring case, so "bob" and "Bob" compare equal and "alice" sorts
	 * before "Bob".
	 */
	private final Comparator<Player> playerComparator = new Comparator<Player>() {
		@Override
		public int compare(Player p1, Player p2) {
			return p1.getName().compareToIgnoreCase(p2.getName());
		}
	};

	private final OnComparatorChangedListener onComparatorChangedListener = new OnComparatorChangedListener() {
		@Override
		public void onComparatorChanged() {
			// Re-sorts the adapter's tables in the header's new order.
			adapter.setComparator(header.getComparator());
		}
	};

	private final DataProvider.OnDataChangedListener onDataChangedListener = new DataProvider.OnDataChangedListener() {
		@Override
		public void onPlayersChanged() {
			refresh();
		}

		@Override
		public void onTablesChanged() {
			refresh();
		}

		@Override
		public void onMyTableChanged(BaseTable myTable) {
			// Only a non-null table opens the game screen; a null one is ignored here.
			if (myTable != null) {
				startActivity(new Intent(MainHallActivity.this, BaseApplication.getInstance().getGameClass()));
			}
		}
	};

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_hall_layout);
		Avatar.initAvatars(this);

		ViewGroup headerContainer = (ViewGroup) findViewById(R.id.main_hall_header_container);
		// The layout is the application's, and its root must be a MainHallTableHeader or this cast
		// fails. It is inflated without attaching so that the next line can add it to the
		// container.
		header = (MainHallTableHeader) getLayoutInflater().inflate(BaseApplication.getInstance().getMainHallHeaderLayouyId(), headerContainer, false);
		headerContainer.addView(header);
		header.addOnComparatorChangedListener(onComparatorChangedListener);

		dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
		try {
			// The application's adapter class needs a public constructor taking tables, players,
			// table comparator and player comparator. Any reflection failure is rethrown unchecked
			// and ends onCreate. The header must exist first because its comparator is passed
			// here.
			adapter = BaseApplication.getInstance().getMainHallAdapterClass()
					.getConstructor(List.class, List.class, Comparator.class, Comparator.class)
					.newInstance(dataProvider.getTables(), dataProvider.getPlayers(), header.getComparator(), playerComparator);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		((ListView) findViewById(R.id.main_hall_list)).setAdapter(adapter);
		header.refresh();
		// Registered for the activity's whole life: the game screen must open even when the
		// user got seated while another screen (create table) was on top.
		dataProvider.addOnDataChangedListener(onDataChangedListener);

		findViewById(R.id.main_hall_create_table).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainHallActivity.this, BaseApplication.getInstance().getCreateTableActivity()));
			}
		});
		findViewById(R.id.main_hall_preferences).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainHallActivity.this, BaseApplication.getInstance().getPreferencesActivityClass()));
			}
		});
		findViewById(R.id.main_hall_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainHallActivity.this, ManageAccountActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removes the listeners added in onCreate so that the provider and the header stop calling
		// into this destroyed activity.
		dataProvider.removeOnDataChangedListener(onDataChangedListener);
		header.removeOnComparatorChangedListener(onComparatorChangedListener);
		super.onDestroy();
	}

	/** Shows the server's current lists. */
	private void refresh() {
		adapter.setItems(dataProvider.getTables(), dataProvider.getPlayers());
		header.refresh();
	}
}
