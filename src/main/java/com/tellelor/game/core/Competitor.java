/*
 * Immutable snapshot of a player's identity, avatar, balances, score and level.
 */
package com.tellelor.game.core;

public class Competitor {
	public final long id;
	public final String fullName;
	public final short avatarId;
	public final String avatar;
	public final boolean isMale;
	public final long chipBalance;
	public final long starBalance;
	public final int score;
	public final byte level;

	public Competitor(long playerId, String fullName, short avatarId, String avatar, boolean isMale,
			long chipBalance, long starBalance, int score, byte level) {
		// The playerId argument is stored as id.
		this.id = playerId;
		this.fullName = fullName;
		this.avatarId = avatarId;
		this.avatar = avatar;
		this.isMale = isMale;
		this.chipBalance = chipBalance;
		this.starBalance = starBalance;
		this.score = score;
		this.level = level;
	}
}
