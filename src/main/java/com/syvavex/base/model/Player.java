package com.syvavex.base.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A player the game server knows. DataProvider keeps one object per pid and updates it in place.
 */
public class Player {
	public static enum AvatarSize {
		SMALL, MEDIUM
	}

	/**
	 * A ticket price the account may set on a table.
	 */
	public static class PriceOption {
		public int price;
		public String description;

		public PriceOption(int price, String description) {
			this.price = price;
			this.description = description;
		}
	}

	private final int pid;
	private String name;
	private int rating;
	private String gender;
	private boolean bot;
	private boolean phantomBot;
	private boolean moneyPlayer;
	/** 0-based standard avatar, -1 for none. */
	private int standartAvatar = -1;
	private final Map<AvatarSize, Bitmap> avatars = new EnumMap<AvatarSize, Bitmap>(AvatarSize.class);
	private List<PriceOption> priceOptions = new ArrayList<PriceOption>();

	public Player(int pid) {
		this.pid = pid;
	}

	void update(String name, int rating, String gender, int avatarId, boolean bot, boolean phantomBot, boolean moneyPlayer) {
		this.name = name;
		this.rating = rating;
		this.gender = gender;
		this.bot = bot;
		this.phantomBot = phantomBot;
		this.moneyPlayer = moneyPlayer;
		if (standartAvatar != avatarId - 1) {
			standartAvatar = avatarId - 1;
			avatars.clear();
		}
	}

	void setAvailablePriceOptions(List<PriceOption> priceOptions) {
		this.priceOptions = priceOptions;
	}

	public int getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name the main hall shows; money players are told apart by isMoneyPlayer.
	 */
	public String getMoneyUsername() {
		return name;
	}

	public boolean isMoneyPlayer() {
		return moneyPlayer;
	}

	public int getRating() {
		return rating;
	}

	public String getGender() {
		return gender;
	}

	public boolean isBotPlayer() {
		return bot;
	}

	/**
	 * A phantom bot only fills a seat; the table's owner takes it off without asking.
	 */
	public boolean isPhantomBot() {
		return phantomBot;
	}

	/**
	 * The ticket prices of the logged-in account (empty for other players).
	 */
	public List<PriceOption> getAvailablePriceOptions() {
		return priceOptions;
	}

	/**
	 * @return the player's own picture of that size if one was set, else the standard avatar
	 */
	public Bitmap getAvatar(AvatarSize size) {
		Bitmap own = avatars.get(size);
		return own != null ? own : Avatar.getAvatar(size, standartAvatar);
	}

	public boolean isHaveAvatar(AvatarSize size) {
		return getAvatar(size) != null;
	}

	/**
	 * @param id 0-based standard avatar
	 */
	public void setStandartAvatar(int id) {
		standartAvatar = id;
		avatars.clear();
	}

	public void setAvatar(AvatarSize size, Bitmap avatar) {
		avatars.put(size, avatar);
	}

	/**
	 * @return the 1-based seat (1 white, 2 black, 3 blue, 4 red) at the table, or -1
	 */
	public int getSeat(BaseTable table) {
		for (int seat = 1; seat <= BaseTable.MAX_SEATS; seat++) {
			Player p = table.getPlayer(seat);
			if (p != null && p.getPid() == pid) {
				return seat;
			}
		}
		return -1;
	}

	/**
	 * Seated players play; everyone else at a table only watches.
	 */
	public boolean isPlaying(BaseTable table) {
		return getSeat(table) != -1;
	}
}
