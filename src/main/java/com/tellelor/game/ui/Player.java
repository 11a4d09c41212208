/*
 * Draws one player as a scene2d group: an avatar, a shortened name, a crown shown only for owners
 * and one balance label, which shows chips or stars according to the current player's currency.
 * The constructor adds the children, sizes the group to expectedW by expectedH, and places both
 * labels through applyPosition, which turns a packed position code into an offset from the group's
 * centre. Setters return early on an equal value; otherwise the name, avatar, balance and owner
 * setters refresh the matching child. A click opens the player's profile.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

public class Player extends Group {

	/**
	 * Position codes OR together one value from each group: a side in mask 0x30, a vertical step
	 * of 0 to 6 in the low four bits, and label alignment in mask 0xc0. The zero member of each
	 * group is its default.
	 */
	public static final int POS_H_CENTER = 0;
	public static final int POS_H_LEFT = 0x40;
	public static final int POS_H_RIGHT = 0x80;
	public static final int POS_TOP = 0;
	public static final int POS_LEFT = 0x20;
	public static final int POS_RIGHT = 0x30;
	public static final int POS_BOTTOM = 0x10;

	public static final int POS_V_MIDDLE = 0;
	public static final int POS_V_UPPER = 1;
	public static final int POS_V_LOWER = 2;
	public static final int POS_V_UPPER_X2 = 3;
	public static final int POS_V_LOWER_X2 = 4;
	public static final int POS_V_UPPER_X3 = 5;
	public static final int POS_V_LOWER_X3 = 6;

	/**
	 * The derived sizes are computed once at class initialisation, so later assignments to
	 * avatarSize or the pads do not update them. Here expectedW is 96 + 2*12 = 120 and expectedH
	 * is 96 + 2*(4 + 24 + 1) = 154, giving half sizes of 60 and 77.
	 */
	public  static int avatarSize = 96;
	public  static int avatarHSize = avatarSize / 2;
	public  static int textHeight = 24;
	public  static int avatarBorderSize = 1;
	public  static int avatarBorderVPad = 4;
	public  static int avatarBorderHPad = 12;
	public  static int expectedW = avatarSize + 2 * avatarBorderHPad;
	public  static int expectedH = avatarSize + 2 * (avatarBorderVPad + textHeight + avatarBorderSize);
	public  static int expectedHW = expectedW / 2;
	public  static int expectedHH = expectedH / 2;

	private long playerId;
	private String fullName;
	private boolean isMale;
	private String avatar;
	private long score;
	private byte level;
	private long chipBalance;
	private long starBalance;
	private boolean isOwner;
	private VisImage ownerGlyph;
	private VisLabel fullNameLabel;
	private VisLabel chipBalanceLabel;
	private VisLabel starBalanceLabel;
	private VisImage avatarImage;

	public Player(long playerId, String fullName, boolean isMale, String avatar,
				  long score, byte level, long chipBalance, long starBalance, boolean isOwner) {
		this.playerId = playerId;
		this.fullName = fullName;
		this.isMale = isMale;
		this.avatar = avatar;
		this.score = score;
		this.level = level;
		this.chipBalance = chipBalance;
		this.starBalance = starBalance;
		this.isOwner = isOwner;

		this.ownerGlyph = new VisImage("ic_crown");
		this.ownerGlyph.setColor(Color.YELLOW);

		this.fullNameLabel = createLabel(getShortenFullName(), 0xffffffff);
		this.chipBalanceLabel = createLabel(StringUtil.formatMoney(chipBalance), 0xffee70ff);
		this.starBalanceLabel = createLabel(StringUtil.formatMoney(starBalance), 0xe98b01ff);
		this.avatarImage = App.instance.tc.createAvatarImage(this.avatar, App.getDrawable("player98border"), avatarBorderSize);
		this.avatarImage.setSize(avatarSize, avatarSize);

		// Children draw in the order they are added, so the avatar goes first and the name, crown
		// and balance draw over it.
		super.addActor(this.avatarImage);
		super.addActor(this.fullNameLabel);
		super.addActor(this.ownerGlyph);

		// Only the label for the currency in use at construction is added, yet both labels are
		// positioned and kept up to date by their setters.
		if (App.getCPlayer().getCurrency() == App.CURRENCY_CHIP) {
			super.addActor(this.chipBalanceLabel);
		} else {
			super.addActor(this.starBalanceLabel);
		}

		this.setSize(expectedW, expectedH);

		this.ownerGlyph.setVisible(this.isOwner);
		// The avatar spans x 12..108 and y 29..125 around the centre (60, 77), and the crown at
		// (18, 109) sits on its upper-left part.
		this.avatarImage.setPosition(expectedHW, expectedHH, Align.center);
		this.ownerGlyph.setPosition(expectedHW - avatarHSize + 6, expectedHH + 32, Align.center);
		// BOTTOM moves y from 77 to 0, then UPPER adds 12 and LOWER takes 12 away, so the name is
		// centred at y 12 and the balance at y -12.
		this.setNamePosition(POS_BOTTOM | POS_V_UPPER | POS_H_CENTER);
		this.setBalancePosition(POS_BOTTOM | POS_V_LOWER | POS_H_CENTER);
		Zone zone = App.getPlace() == null ? null : App.getPlace().findPlace(Zone.class);
		// The zone id is null when there is no place or no Zone in it, and the callback keeps the
		// playerId passed to this constructor.
		App.addClickCallback(this, new ShowProfileCallback(playerId, zone == null ? null : zone.getId()));
	}

	/**
	 * Anchors actor relative to (x, y): the side bits move the point to an edge and choose the
	 * actor's anchor, the low bits step it by half text heights, and the high bits set label
	 * alignment. For example, POS_RIGHT | POS_V_UPPER from (60, 77) gives x 132 and y 89, with the
	 * actor's left edge there.
	 */
	public static void applyPosition(Actor actor, int position, float x, float y) {
		int actualPgPosition;
		switch (position & 0x30) {
			case POS_TOP:
				// The offset 48 + 1 + 24 + 4 = 77 reaches the group's top edge from its centre,
				// and BOTTOM mirrors this downward.
				y += (avatarHSize + avatarBorderSize + textHeight + avatarBorderVPad);
				actualPgPosition = Align.center;
				break;
			case POS_LEFT:
				// LEFT anchors the right edge and RIGHT anchors the left edge, so the actor sits
				// 12 outside the group's side.
				x -= (expectedHW + avatarBorderHPad);
				actualPgPosition = Align.right;
				break;
			case POS_RIGHT:
				x += (expectedHW + avatarBorderHPad);
				actualPgPosition = Align.left;
				break;
			default: // POS_BOTTOM
				y -= (avatarHSize + avatarBorderSize + textHeight + avatarBorderVPad);
				actualPgPosition = Align.center;
		}

		switch (position & 0xf) {
			case POS_V_MIDDLE:
				break;
			case POS_V_UPPER:
				y += textHeight / 2;
				break;
			case POS_V_LOWER:
				y -= textHeight / 2;
				break;
			case POS_V_UPPER_X2:
				y += textHeight / 2;
				y += textHeight / 2;
				break;
			case POS_V_LOWER_X2:
				y -= textHeight / 2;
				y -= textHeight / 2;
				break;
			// The triple steps add avatarBorderVPad once, so they move 40 rather than 36.
			case POS_V_UPPER_X3:
				y += textHeight / 2 + avatarBorderVPad;
				y += textHeight / 2;
				y += textHeight / 2;
				break;
			case POS_V_LOWER_X3:
				y -= textHeight / 2 + avatarBorderVPad;
				y -= textHeight / 2;
				y -= textHeight / 2;
				break;
		}

		switch (position & 0xc0) {
			case POS_H_CENTER:
			default:
				if (actor instanceof VisLabel)
					((VisLabel) actor).setAlignment(Align.center);
				break;
			case POS_H_LEFT:
				if (actor instanceof VisLabel)
					((VisLabel) actor).setAlignment(Align.left);
				break;
			case POS_H_RIGHT:
				if (actor instanceof VisLabel)
					((VisLabel) actor).setAlignment(Align.right);
				break;
		}
		actor.setPosition(x, y, actualPgPosition);
	}

	public void setNamePosition(int position) {
		applyPosition(fullNameLabel, position, expectedHW, expectedHH);
	}

	public void setBalancePosition(int position) {
		applyPosition(chipBalanceLabel, position, expectedHW, expectedHH);
		applyPosition(starBalanceLabel, position, expectedHW, expectedHH);
	}

	/**
	 * Names longer than 12 characters keep their first 10 plus an ellipsis, so a 15-character name
	 * shows as 13 characters. fullName must not be null.
	 */
	private String getShortenFullName() {
		String shortName = this.fullName;
		if (this.fullName.length() > 12) {
			shortName = this.fullName.substring(0, 10) + "...";
		}
		return shortName;
	}

	private VisLabel createLabel(String text, int color) {
		VisLabel label = new VisLabel(text, "tiny");
		label.setSize(expectedW, textHeight);
		label.getColor().set(color);
		return label;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		if (this.playerId == playerId)
			return;
		this.playerId = playerId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		if (this.fullName.equals(fullName))
			return;
		this.fullName = fullName;
		this.fullNameLabel.setText(this.getShortenFullName());
	}

	public boolean isMale() {
		return isMale;
	}

	public void setMale(boolean male) {
		if (this.isMale == male)
			return;
		this.isMale = male;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		if (this.avatar.equals(avatar))
			return;
		this.avatar = avatar;
		App.instance.tc.changeAvatarImage(this.avatarImage, this.avatar, App.getDrawable("player98border"), avatarBorderSize);
	}

	public long getScore() {
		return score;
	}

	public void setScore(long score) {
		if (this.score == score)
			return;
		this.score = score;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		if (this.level == level)
			return;
		this.level = level;
	}

	public long getChipBalance() {
		return chipBalance;
	}

	public void setChipBalance(long chipBalance) {
		if (this.chipBalance == chipBalance)
			return;
		this.chipBalance = chipBalance;
		this.chipBalanceLabel.setText(StringUtil.formatMoney(this.chipBalance));
	}

	public long getStarBalance() {
		return starBalance;
	}

	public void setStarBalance(long starBalance) {
		if (this.starBalance == starBalance)
			return;
		this.starBalance = starBalance;
		this.starBalanceLabel.setText(StringUtil.formatMoney(this.starBalance));
	}

	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean owner) {
		if (this.isOwner == owner)
			return;
		this.isOwner = owner;
		this.ownerGlyph.setVisible(this.isOwner);
	}

	public long getCurrentCurrencyBalance() {
		if (App.getCPlayer().getCurrency() == App.CURRENCY_CHIP)
			return chipBalance;
		return starBalance;
	}

	/**
	 * An absent or empty avatar becomes a built-in image URL; for example, builtinId 3 gives
	 * imageUrl + "/avatar/builtin3.png". Any other value is returned as is.
	 */
	public static String determineAvatar(String avatar, short builtinId) {
		if (avatar == null || avatar.isEmpty())
			return App.instance.ui.imageUrl + "/avatar/builtin" + builtinId + ".png";
		return avatar;
	}

	public VisLabel getChipBalanceLabel() {
		return chipBalanceLabel;
	}

	public VisLabel getStarBalanceLabel() {
		return starBalanceLabel;
	}

	public void fade() {
		addAction(Actions.alpha(0.5f, 0.5f));
	}

	public void unfade() {
		addAction(Actions.alpha(1f, 0.5f));
	}

	/**
	 * The effect sits at the group centre, scales in over 0.5 s, holds for delay seconds, scales
	 * out over 0.5 s and then removes itself, about delay + 1 seconds in all.
	 */
	public void highlightWinPlayer(String particleName, float delay) {
		ParticleEffectActor win = new ParticleEffectActor(particleName, App.getAtlas());
		Action onEntered = Actions.sequence(
				Actions.scaleTo(0, 0),
				Actions.scaleTo(1, 1, 0.5f),
				Actions.delay(delay),
				Actions.scaleTo(0, 0, 0.5f),
				Actions.removeActor()
		);
		win.addAction(onEntered);
		win.getEffect().setPosition(Player.expectedHW, Player.expectedHH);
		addActor(win);
	}
}
