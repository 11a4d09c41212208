package com.tellelor.game.core.playingcard.ai;

/**
 * A card of the rules engine, held as rank and suit. The encoded value is the server id used by
 * CardUtil: suit C gives 0..12, R 13..25, T 26..38 and B 39..51, with A at +0 and K at +12. The
 * human code is the rank (A, 2..10, J, Q, K) followed by the upper-case suit letter, for example
 * "10C" or "AB".
 */
public abstract class Card implements Comparable<Card> {
	/** Suit letters, lowest first. The server id runs over them in reverse. */
	protected static final String cardTypes = "BTRC";

	private int value;
	private char type;

	public void init(byte encoded) {
		// 39 gives suit index 0 (B) and value 1 (A); 9 gives suit index 3 (C) and value 10.
		type = cardTypes.charAt(3 - encoded / 13);
		value = encoded % 13 + 1;
		initSpecificValue();
	}

	public void initFromHumanCodedValue(String humanCodedValue) {
		int last = humanCodedValue.length() - 1;
		String rank = humanCodedValue.substring(0, last);
		type = humanCodedValue.charAt(last);
		value = rank.equals("A") ? 1 : rank.equals("J") ? 11 : rank.equals("Q") ? 12 : rank.equals("K") ? 13 : Integer.parseInt(rank);
		initSpecificValue();
	}

	protected abstract void initSpecificValue();

	/**
	 * Rank from 1 (A) to 13 (K).
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Upper-case suit letter, one of cardTypes.
	 */
	public char getType() {
		return type;
	}

	public int getEvaluateValue() {
		return value;
	}

	public byte getEncoded() {
		return (byte) ((3 - cardTypes.indexOf(type)) * 13 + value - 1);
	}
}
