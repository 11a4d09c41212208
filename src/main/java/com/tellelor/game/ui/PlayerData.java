/*
 * Holds one other player's data as read from lists and table messages. The empty constructor
 * leaves every field at its default, the two-argument one sets only id and name, and the
 * seven-argument one also sets sex, avatar, both balances and the owner flag.
 */
package com.tellelor.game.ui;

/**
 * Plain data of another player, as read from lists and table messages. Balances and level stay
 * null until a message sets them, so row buttons show only what was received.
 */
public class PlayerData {
	private long playerId;
	private String fullName;
	private boolean male;
	private String avatar;
	private short avatarId;
	/**
	 * Boxed so that null means never received; setChipBalance and setStarBalance take a primitive,
	 * so once set a balance cannot go back to null.
	 */
	private Long chipBalance;
	private Long starBalance;
	private long score;
	/**
	 * Same rule as the balances: null until setLevel is called, and setLevel cannot clear it.
	 */
	private Byte level;
	private boolean online;
	private boolean owner;

	public PlayerData() {
	}

	public PlayerData(long playerId, String fullName) {
		this.playerId = playerId;
		this.fullName = fullName;
	}

	/**
	 * After this constructor both balances are non-null, while level stays null and avatarId stays
	 * 0.
	 */
	public PlayerData(long playerId, String fullName, boolean male, String avatar, long chipBalance, long starBalance, boolean owner) {
		this.playerId = playerId;
		this.fullName = fullName;
		this.male = male;
		this.avatar = avatar;
		this.chipBalance = chipBalance;
		this.starBalance = starBalance;
		this.owner = owner;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public boolean isMale() {
		return male;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public short getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(short avatarId) {
		this.avatarId = avatarId;
	}

	public Long getChipBalance() {
		return chipBalance;
	}

	public void setChipBalance(long chipBalance) {
		this.chipBalance = chipBalance;
	}

	public Long getStarBalance() {
		return starBalance;
	}

	public void setStarBalance(long starBalance) {
		this.starBalance = starBalance;
	}

	public long getScore() {
		return score;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public Byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
