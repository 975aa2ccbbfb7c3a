/*
 * Tests for the main hall cover its table and player rows, sorting by header clicks, joining
 * through the play button and opening player info. Further tests cover the header's comparators
 * and the row's seat widths outside a live hall. The live tests use owner to log in a new user and
 * create a table through its TCP client, waiting until that client lists the table. openHall
 * builds the hall for a client and drains the main looper, and rows reads the list's laid-out
 * children. The comparator and width tests inflate the header and row layouts into a bare Activity
 * and give them tables built in memory.
 */
package com.galrodex.mahjong3d.mainhall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.game.GameActivity;
import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.galrodex.mahjong3d.model.Table;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import testsupport.TestSupport;

/** J4-J6: the main hall's rows, sorting, joining and player info; the header's comparators and the seat widths. */
@RunWith(RobolectricTestRunner.class)
public class MainHallTest {
	/**
	 * Counter, so each login name in a run ("hall1", "hall2", ...) is new.
	 */
	static int users;

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/**
	 * Package-private builder also used by CreateTableActivityTest. The type name is lowercased
	 * with Locale.US (HONG_KONG_MAHJONG becomes "hong_kong_mahjong") so the device locale cannot
	 * change the letters; a null player count leaves the seat count unset, and the time per move
	 * is always 7.
	 */
	static MahjongTableOptions options(Mahjong.GameType type, Integer players, int minPoints, int cost) {
		MahjongTableOptions opt = new MahjongTableOptions(new TableOptions());
		opt.gameTableOptions.setGameType(type.name().toLowerCase(Locale.US));
		opt.gameTableOptions.setPlayersNumber(players == null ? null : players.byteValue());
		opt.minPoints = minPoints;
		opt.timePerMove = 7;
		opt.cost = cost;
		return opt;
	}

	private static DataProvider data(int client) {
		return TCPClientHolder.getTCPClient(client).getDataProvider();
	}

	/** Logs a new user in and lets it create a table; returns the client. */
	private static int owner(MahjongTableOptions opt) {
		int client = TestSupport.login("hall" + (++users), "pw");
		// The count is taken before sending, so the wait below can tell when the new table has
		// arrived.
		final int tables = data(client).getTables().size();
		TCPClientHolder.getTCPClient(client).sendCreateTable(opt);
		// sendCreateTable does not wait for the server, so this returns only once the client's
		// table list has grown by one.
		TestSupport.await(() -> data(client).getTables().size() == tables + 1);
		return client;
	}

	private static MainHallActivity openHall(int client) {
		MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, new Intent().putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client)).setup().get();
		// Runs the hall's posted work so the list is filled before tests read it.
		shadowOf(Looper.getMainLooper()).idle();
		return hall;
	}

	private static List<View> rows(Activity hall) {
		// Only rows the ListView has laid out as children are returned; idling first makes the
		// latest data show.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) hall.findViewById(R.id.main_hall_list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Table ids in display order, skipping the delimiter and player rows.
	 */
	private static List<String> tableOrder(Activity hall) {
		List<String> order = new ArrayList<String>();
		for (View row : rows(hall)) {
			if (row instanceof MainHallRowMahjong) {
				order.add(text(row, R.id.table_id));
			}
		}
		return order;
	}

	private static String myName(int client) {
		return data(client).getCurrentPlayer().getName();
	}

	@Test
	public void hallShowsTablesDelimiterPlayersAndHeaderClicksSortAndReverse() {
		// a owns a free Hong Kong table with no seat count and a minimum of 8; b owns a two-seat
		// Red table with a minimum of 0 that costs 5.
		int a = owner(options(Mahjong.GameType.HONG_KONG_MAHJONG, null, 8, 0));
		int b = owner(options(Mahjong.GameType.RED_MAHJONG, 2, 0, 5));
		String t1 = String.valueOf(data(a).getMyTable().getTid());
		String t2 = String.valueOf(data(b).getMyTable().getTid());
		// Waits until a's client sees both tables and both players, so the hall is not built from
		// partial data.
		TestSupport.await(() -> data(a).getTables().size() == 2 && data(a).getPlayers().size() == 2);
		MainHallActivity hall = openHall(a);

		List<View> rows = rows(hall);
		// Two table rows, one delimiter and two player rows.
		assertEquals(5, rows.size());
		// initial order: tickets reversed, so the free table first
		View first = rows.get(0);
		assertEquals(t1, text(first, R.id.table_id));
		ViewGroup seats = (ViewGroup) first.findViewById(R.id.players_container);
		assertEquals(myName(a), text(first.findViewById(R.id.first_player), R.id.player_name));
		// The play button is the second child of the seat container, after the owner's seat; the
		// Hong Kong table shows a fourth seat, while the two-seat Red table hides its third and
		// fourth.
		assertEquals(R.id.play_button_layout, seats.getChildAt(1).getId());
		assertEquals(View.VISIBLE, seats.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.fourth_player).getVisibility());
		View second = rows.get(1);
		assertEquals(t2, text(second, R.id.table_id));
		assertEquals(myName(b), text(second.findViewById(R.id.first_player), R.id.player_name));
		assertEquals(View.VISIBLE, second.findViewById(R.id.play_button_layout).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.third_player).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.fourth_player).getVisibility());
		// The delimiter is a plain View, not a ViewGroup.
		assertTrue(!(rows.get(2) instanceof ViewGroup));
		List<String> names = new ArrayList<String>(Arrays.asList(myName(a), myName(b)));
		// Player rows are expected in case-insensitive name order.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		assertEquals(names.get(0), text(rows.get(3), R.id.player_name));
		assertEquals(names.get(1), text(rows.get(4), R.id.player_name));

		// any header click flips the direction; paid tables go first, match "From 0 points" before "From 8 points"
		int[] clicks = {R.id.row_tickets_header, R.id.row_tickets_header, R.id.table_id_header, R.id.table_id_header, R.id.row_match_header, R.id.row_match_header};
		// Each entry is the order expected after the matching click; the second click on the same
		// header reverses the first.
		String[][] orders = {{t2, t1}, {t1, t2}, {t1, t2}, {t2, t1}, {t2, t1}, {t1, t2}};
		for (int i = 0; i < clicks.length; i++) {
			hall.findViewById(clicks[i]).performClick();
			assertEquals("click " + i, Arrays.asList(orders[i]), tableOrder(hall));
		}
	}

	@Test
	public void playButtonSeatsThePlayerAndOpensTheGame() {
		int a = owner(options(Mahjong.GameType.HONG_KONG_MAHJONG, null, 1, 0));
		int tid = data(a).getMyTable().getTid();
		// b is not seated anywhere, so the only table row is a's.
		int b = TestSupport.login("hall" + (++users), "pw");
		MainHallActivity hall = openHall(b);

		rows(hall).get(0).findViewById(R.id.play_button).performClick();

		TestSupport.await(() -> shadowOf(hall).peekNextStartedActivity() != null);
		assertEquals(GameActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
		assertEquals(tid, data(b).getMyTable().getTid());
		// The joining player takes seat index 1, next to the owner.
		assertEquals(data(b).getCurrentPlayer().getPid(), TestSupport.game.seats(tid)[1]);
	}

	@Test
	public void nameInARowOpensThePlayerInfo() {
		int a = owner(options(Mahjong.GameType.RIICHI_MAHJONG, null, 1, 0));
		int b = TestSupport.login("hall" + (++users), "pw");
		MainHallActivity hall = openHall(b);

		rows(hall).get(0).findViewById(R.id.first_player).findViewById(R.id.player_name).performClick();

		Intent intent = shadowOf(hall).getNextStartedActivity();
		assertEquals(ChatPlayerInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The owner's pid travels as PLAYER_EXTRA.
		assertEquals(data(a).getCurrentPlayer().getPid(), intent.getIntExtra("PLAYER_EXTRA", 0));
		Activity info = Robolectric.buildActivity(ChatPlayerInfoActivity.class, intent).setup().get();
		assertEquals(myName(a), text(info.getWindow().getDecorView(), R.id.player_info_name));
		// A freshly added user is expected to show a rating of 1200.
		assertEquals("Rating: 1200", text(info.getWindow().getDecorView(), R.id.player_info_rating));
	}

	/**
	 * Overrides isPhantomTable so the comparators can be tested without a server; the tables
	 * differ only in tid, phantom flag and cost.
	 */
	private static BaseTable table(int tid, final boolean phantom, int cost) {
		Table table = new Table(tid, 0) {
			@Override
			public boolean isPhantomTable() {
				return phantom;
			}
		};
		table.setOpt(options(Mahjong.GameType.HONG_KONG_MAHJONG, null, 1, cost));
		return table;
	}

	/**
	 * Sorts a copy with the header's current comparator and returns the tids in that order.
	 */
	private static List<Integer> sort(MainHallTableHeaderMahjong header, List<BaseTable> tables) {
		List<BaseTable> sorted = new ArrayList<BaseTable>(tables);
		Collections.sort(sorted, header.getComparator());
		List<Integer> tids = new ArrayList<Integer>();
		for (BaseTable t : sorted) {
			tids.add(t.getTid());
		}
		return tids;
	}

	@Test
	public void headerComparatorsKeepPhantomTablesApartAndOrderTicketsByCost() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The header's clicks change the comparator it returns.
		MainHallTableHeaderMahjong header = (MainHallTableHeaderMahjong) activity.getLayoutInflater().inflate(R.layout.main_hall_table_header_mahjong, null);
		// Tables 1 and 5 are free, 3 costs 5, 4 costs 10 and 2 is phantom.
		List<BaseTable> tables = Arrays.asList(table(1, false, 0), table(2, true, 0), table(3, false, 5), table(4, false, 10), table(5, false, 0));

		// tickets, reversed at start: free tables by tid descending, then paid by cost ascending, phantom last
		assertEquals(Arrays.asList(5, 1, 3, 4, 2), sort(header, tables));
		header.findViewById(R.id.row_tickets_header).performClick();
		// Reversed: paid tables by cost descending (4 at 10, 3 at 5), then free tables by
		// ascending tid (1, 5), with the phantom still last.
		assertEquals(Arrays.asList(4, 3, 1, 5, 2), sort(header, tables));
		header.findViewById(R.id.table_id_header).performClick();
		// By tid descending, with the phantom still last.
		assertEquals(Arrays.asList(5, 4, 3, 1, 2), sort(header, tables));
		header.findViewById(R.id.players_name_header).performClick();
		// The non-phantom tables come in ascending tid, with the phantom still last.
		assertEquals(Arrays.asList(1, 3, 4, 5, 2), sort(header, tables));
	}

	@Test
	public void seatWidthsFollowTheSeatCountAndTheMatchColumnAbsorbsTheRestOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set as the content, so the row is measured at the window's default width.
		MainHallRowMahjong row = (MainHallRowMahjong) activity.getLayoutInflater().inflate(R.layout.mainhall_row_mahjong, null);
		activity.setContentView(row);
		shadowOf(Looper.getMainLooper()).idle();
		// 320px wide at density 1: 105px for the seats
		assertEquals(320, activity.getWindow().getDecorView().getWidth());
		View match = row.findViewById(R.id.row_match);
		View playButton = row.findViewById(R.id.play_button_layout);
		// Before any item is set, the match column has its default 80px.
		assertEquals(80, match.getWidth());

		// 105 / 3 = 35, odd: seats of 36 and the match column gives up 3px
		row.setRowItem(withPlayers(3));
		// 35 is odd, so seats get 36; 3 × 36 = 108 exceeds the 105px by 3, and those 3px come off
		// the match column: 80 − 3 = 77.
		assertEquals(36, playButton.getLayoutParams().width);
		assertEquals(77, match.getLayoutParams().width);
		shadowOf(Looper.getMainLooper()).idle();

		// 105 / 4 = 26.25: seats of 26; the match column is no longer at its default width, and
		// the seats' container keeps the 3px it took
		row.setRowItem(withPlayers(4));
		assertEquals(26, playButton.getLayoutParams().width);
		assertEquals(77, match.getLayoutParams().width);
		assertEquals(3, row.findViewById(R.id.players_container).getLayoutParams().width);
	}

	/**
	 * One Hong Kong table with the given seat count, for the width test.
	 */
	private static Table withPlayers(int players) {
		Table table = new Table(1, 0);
		table.setOpt(options(Mahjong.GameType.HONG_KONG_MAHJONG, players, 1, 0));
		return table;
	}
}
