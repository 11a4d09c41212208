/*
 * Draws one seat of a game table as a group centred on its origin. It holds the seated Player, or,
 * when the seat is empty, a button that either switches to play mode or opens the invite dialog.
 * Over the seat it shows a status image, an attribute badge, a callout bubble, a turn countdown
 * ring, an earned-money label and the bet slot. setPlayer handles detaching, cleanup and the enter
 * and exit callbacks, while updatePlayer reuses the Player when the id matches. Subclasses move
 * the overlays by overriding the position hooks.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class AbstractTableSlot extends Group {
	/**
	 * Seat index returned by getId.
	 */
	private byte id;
	private Player player;
	private VisImage statusImage;
	private int point;
	private VisLabel pointLabel;
	private VisImageButton button;
	private CircleCountdown turnCountdown;
	private DigitalCountdown matchCountdown;
	/**
	 * Created in the constructor through createBetSlot but only added as a child by
	 * setBetPosition.
	 */
	public BetSlot betSlot;
	/**
	 * Drawable name of the shown status image; null when none is shown.
	 */
	private String status;
	private Group calloutContainer;
	private Group attrContainer;
	
	/**
	 * Alignment flags handed to each seated Player for its name and balance labels.
	 */
	private int namePosition=Align.center|Align.right;
	private int balancePosition=Align.top|Align.right;
	
	/**
	 * Chooses the empty-seat button's icon and what a click on it does.
	 */
	private boolean inviteMode;
	
	/**
	 * Called by setPlayer after a player is attached or detached; null means nobody is notified.
	 */
	private ArgCallback<Player> playerEnteredCallback;
	private ArgCallback<Player> playerExitedCallback;
	
	public AbstractTableSlot(byte id) {
		super();
		
		// Starts with duration 0 and is not added as a child here; setMatchDuration restarts or
		// hides it.
		matchCountdown=new DigitalCountdown(0);
		betSlot=createBetSlot();
		
		this.id=id;
		this.player=null;
		
		this.point=0;
		pointLabel=new VisLabel("", "xx-large");
		pointLabel.setSize(Player.expectedW, 40);
		pointLabel.setAlignment(Align.center);
	}
	
	/**
	 * A negative duration hides the match countdown; zero or more restarts it from now.
	 */
	public void setMatchDuration(long duration) {
		if(duration<0) {
			matchCountdown.setVisible(false);
		}else {
			matchCountdown.setVisible(true);
			matchCountdown.restart(duration);
		}
	}
	
	/**
	 * Replaces any previous ring; index 1 puts it right after the player or button at index 0, so
	 * the ring draws over the avatar.
	 */
	public void setTurnDuration(long duration) {
		if(turnCountdown!=null) turnCountdown.remove();
		
		turnCountdown=new CircleCountdown(duration);
		turnCountdown.setSize(Player.avatarSize-16, Player.avatarSize-16);
		turnCountdown.setPosition(0, 0, Align.center);
		addActorAt(1, turnCountdown);
	}
	
	/**
	 * The turn ring is discarded but the match countdown is only paused, so it can be resumed or
	 * restarted later.
	 */
	public void stopCountdown() {
		if(turnCountdown!=null) {
			turnCountdown.remove();
			turnCountdown=null;
		}
		
		matchCountdown.pause();
	}

	public Player getPlayer() {
		return player;
	}
	
	/**
	 * Returns the seated player, or null for an empty seat. Exceptions thrown by the enter or exit
	 * callbacks propagate to the caller.
	 */
	public Player setPlayer(Player ip) throws Exception {
		pointLabel.setVisible(ip!=null);
		
		// Setting the same player again only updates the point label's visibility.
		if(this.player!=null && ip==this.player) return this.player;
		if(this.player!=null) {
			// The point and status are reset before detaching so the next occupant does not
			// inherit them.
			setPoint(0);
			setStatus(null);
			this.player.remove();
			
			if(playerExitedCallback!=null) playerExitedCallback.call(this.player);
		}
		if(button!=null) {
			button.remove();
			button=null;
		}
		
		this.player=ip;
		// if player!=null player joined
		// if player==null player exited
		if(player!=null) {
			player.setNamePosition(getNamePosition());
			player.setBalancePosition(getBalancePosition());
			
			addActorAt(0, player);
			player.setPosition(0, 0, Align.center);
			
			// Runs after the player is attached so a subclass hook can move it relative to the
			// slot.
			updatePlayerPosition();
			if(playerEnteredCallback!=null) playerEnteredCallback.call(player);
		}else {
			if(statusImage!=null){
				statusImage.remove();
				statusImage=null;
			}
			if(attrContainer!=null){
				attrContainer.remove();
				attrContainer=null;
			}
			if(calloutContainer!=null){
				calloutContainer.remove();
				calloutContainer=null;
			}
			
			// An empty seat drops every overlay and the turn ring, and pauses the match countdown.
			stopCountdown();
			final TextureRegionDrawable drawable=(TextureRegionDrawable)App.getDrawable("circle64");
			button=App.createImageButton(getButtonDrawable(), 0xb8b4d0ff, "btn_circle_black_big", new Callback() {
				@Override
				public void call() throws Exception {
					// In sit mode a click switches the client to play mode when the current place
					// is a game table. In invite mode it opens the player list dialog.
					if(!isInviteMode()) {
						if(App.getPlace() instanceof AbstractGameTable) {
							final AbstractGameTable table=(AbstractGameTable)App.getPlace();
							table.changeClientMode(App.MODE_PLAY, new Callback() {
								@Override
								public void call() {
									table.displayNotification(App.getString("CHANGED_TO_PLAY_MODE"), 360);
								}
							});
						}
						return;
					}
					
					ListZonePlayerDialog.show(App.getString("INVITE"));
				}
			});
			button.setSize(Player.avatarSize, Player.avatarSize);
			button.setPosition(0, 0, Align.center);
			addActorAt(0, button);
			
			// Blinks five times, each blink fading to half alpha and back in 0.4 s, so 2 s in all.
			button.addAction(Actions.repeat(5, Actions.sequence(Actions.alpha(0.5f, 0.2f), Actions.alpha(1f, 0.2f))));
		}
		return this.player;
	}
	
	/**
	 * A null or empty name vacates the seat. The same id updates the existing Player in place
	 * without enter or exit callbacks. A different id builds a new Player and goes through
	 * setPlayer, so both callbacks fire.
	 */
	public Player updatePlayer(long playerId, String playerName, boolean male, String avatarName, short avatarId, long score, byte level, long chipBalance, long starBalance, boolean isDealer) throws Exception {
		if(playerName==null || playerName.isEmpty()) return setPlayer(null);
		if(player!=null && player.getPlayerId()==playerId) {
			player.setPlayerId(playerId);
			player.setFullName(playerName);
			player.setMale(male);
			player.setAvatar(Player.determineAvatar(avatarName, avatarId));
			player.setScore(score);
			player.setLevel(level);
			player.setChipBalance(chipBalance);
			player.setStarBalance(starBalance);
			player.setOwner(isDealer);
			
			return player;
		}else {
			Player ip=new Player(playerId, playerName, male, Player.determineAvatar(avatarName, avatarId), score, level, chipBalance, starBalance, isDealer);
			return setPlayer(ip);
		}
	}
	
	public void updatePlayerPosition() {}
	
	public void setPoint(int point) {
		this.point=point;
		pointLabel.setText(String.valueOf(point));
		// Green when positive, red when negative, white at zero, e.g. -50 shows "-50" in red.
		pointLabel.getColor().set(point==0?0xffffffff:(point>0?0x44ff44ff:0xff4444ff));
	}

	public byte getId() {
		return id;
	}
	
	public void setStatus(String status) {
		setStatus(status, -1);
	}
	
	/**
	 * A negative time keeps the status until it is replaced; otherwise after time seconds the image
	 * removes itself and the status is cleared. Setting the status shown again does nothing, so its
	 * animation is not restarted. An empty string clears the image but is still stored as the status.
	 */
	public void setStatus(String status, float time) {
		if((status==null&&this.status==null) || (status!=null&&status.equals(this.status))) return;
		
		try {
			this.status=status;
			if(statusImage!=null){
				statusImage.remove();
				statusImage=null;
			}
			
			if(this.status!=null && !this.status.isEmpty()) {
				statusImage=new VisImage(App.getDrawable(this.status));
				statusImage.setTouchable(Touchable.disabled);
				statusImage.setOrigin(Align.center);
				statusImage.setScale(0);
				
				// Starts from scale 0 and then pulses between 1.2 and 1 forever, 0.5 s per cycle.
				statusImage.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.2f, 1.2f, 0.25f), Actions.scaleTo(1f, 1f, 0.25f))));
				
				if(time>=0) {
					final VisImage timedImage=statusImage;
					statusImage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new Runnable() {
						@Override
						public void run() {
							// Compares against the captured image, so a timer left over from a
							// replaced status cannot clear the newer one.
							if(statusImage==timedImage) {
								AbstractTableSlot.this.status=null;
								statusImage=null;
							}
						}
					}), Actions.removeActor()));
				}
				addActor(statusImage);
				updateStatusPosition(statusImage);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Default position hooks centre the overlay on the slot origin; subclasses override them per
	 * seat layout.
	 */
	public void updateStatusPosition(VisImage statusImage) {
		statusImage.setPosition(0, 0, Align.center);
	}
	public void updateAttrPosition(String attr, Group attrContainer) {
		attrContainer.setPosition(0, 0, Align.center);
	}
	/**
	 * Puts the bubble above the avatar, half its height plus 36, then shifts it back inside the
	 * client area on each edge. For example, a stage x of -20 moves the container 20 to the right.
	 * Stage coordinates need the container attached, which displayCallout does before calling
	 * this.
	 */
	public void updateCalloutPosition(Group calloutContainer, VisImage calloutImage) {
		calloutContainer.setPosition(0, Player.avatarHSize+36, Align.center);
		
		Vector2 calloutImagePos=calloutImage.localToStageCoordinates(new Vector2(0, 0));
		
		if(calloutImagePos.x<0) {
			calloutContainer.setX(calloutContainer.getX()-calloutImagePos.x);
		}
		if(calloutImagePos.x+calloutImage.getWidth()>App.clientWidth) {
			calloutContainer.setX(calloutContainer.getX()+(App.clientWidth-(calloutImagePos.x+calloutImage.getWidth())));
		}
		
		if(calloutImagePos.y<0) {
			calloutContainer.setY(calloutContainer.getY()-calloutImagePos.y);
		}
		if(calloutImagePos.y+calloutImage.getHeight()>App.clientHeight) {
			calloutContainer.setY(calloutContainer.getY()+(App.clientHeight-(calloutImagePos.y+calloutImage.getHeight())));
		}
	}
	
	/**
	 * "bet" goes to betSlot, using newContent or else oldContent, and Integer.valueOf throws on
	 * non-numeric text. Any other name replaces the badge with the drawable of that name, plus a
	 * label when oldContent is given.
	 */
	public void setAttr(String attrName, final String oldContent, final String diffContent, final String newContent) {
		if("bet".equals(attrName)) {
			final int bet=Integer.valueOf(newContent!=null&&!newContent.isEmpty()?newContent:oldContent);
			betSlot.setBetAmount(bet, null, 0.3f, 0.15f);
			return;
		}
		if(attrContainer!=null) {
			attrContainer.remove();
			attrContainer=null;
		}	
		
		// A null or empty name only clears the current badge.
		if(attrName==null || attrName.isEmpty()) return;
		attrContainer=new Group();
		attrContainer.setTouchable(Touchable.disabled);
		updateAttrPosition(attrName, attrContainer);
		
		final VisImage attrImage=new VisImage(App.getDrawable(attrName));
		attrImage.setOrigin(Align.center);
		attrContainer.addActor(attrImage);
		
		final VisLabel attrLabel;
		if(oldContent==null||oldContent.isEmpty()) {
			attrImage.setPosition(0, 0, Align.center);
			attrLabel=null;
		}else {
			attrLabel=new VisLabel(oldContent, "b-x-large");
			attrLabel.getColor().set(0xffff44ff);
			attrLabel.pack();
			
			// Labels are at least 56 wide, and the backing box is image + label + 4 gap + 16
			// padding, e.g. a 40 px image and a 56 px label give a 116 × 56 box.
			if(attrLabel.getWidth()<56) attrLabel.setWidth(56);
			attrLabel.setAlignment(Align.center);
			attrContainer.addActor(attrLabel);
			
			attrImage.setPosition(-attrLabel.getWidth()/2-2, 0, Align.center);
			attrLabel.setPosition(attrImage.getWidth()/2+2, 0, Align.center);
			
			NinePatchDrawable drawable=(NinePatchDrawable)App.getDrawable("box");
			VisImage box=new VisImage(drawable.tint(new Color(0, 0, 0, 0.75f)));
			box.setOrigin(Align.center);
			box.setSize(attrImage.getWidth()+attrLabel.getWidth()+4+16, 56);
			box.setPosition(0, 0, Align.center);
			attrContainer.addActorAt(0, box);
		}
		addActor(attrContainer);
		
		SequenceAction attrActions=Actions.sequence();
		// The two animation paths differ by whether newContent is given.
		if(newContent!=null && !newContent.isEmpty()) {
			// show the new value and float the difference upwards
			attrActions.addAction(Actions.scaleTo(1.5f, 1.5f, 0.5f));
			attrActions.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					if(attrLabel!=null) attrLabel.setText(newContent);
					
					// The difference label is added even when there is no old label to replace.
					VisLabel emoticonLabel=new VisLabel(diffContent, "b-x-large");
					emoticonLabel.getColor().set(0xffff44ff);
					emoticonLabel.pack();
					emoticonLabel.setPosition(attrImage.getWidth()/2+2, 0, Align.center);
					attrContainer.addActor(emoticonLabel);
					emoticonLabel.addAction(Actions.alpha(0.75f, 1.5f));
					emoticonLabel.addAction(Actions.sequence(Actions.moveTo(emoticonLabel.getX(), 36, 1.5f), Actions.removeActor()));
				}
			}));
			attrActions.addAction(Actions.scaleTo(1, 1, 0.5f));
		}else {
			// Without new content, the badge jumps to 4× and bounces back to 1× over 1 s.
			attrActions.addAction(Actions.scaleTo(4, 4));
			attrActions.addAction(Actions.scaleTo(1, 1, 1, Interpolation.bounceOut));
		}
		attrContainer.addAction(attrActions);
	}
	
	public void displayEmoticon(String emoticonName) {
		// Shown as a status that clears after 5 s. Repeating the emoticon that is already shown is
		// ignored by setStatus, so its timer is not reset.
		setStatus("emoticon"+emoticonName, 5f);
	}
	
	/**
	 * Replaces any earlier callout, and null or empty text only removes it. Text is trimmed and
	 * cut to 40 characters plus "...", so a 50-character message shows its first 40. The bubble
	 * fades after 6 s over 0.5 s.
	 */
	public void displayCallout(String text) {
		if(calloutContainer!=null) {
			calloutContainer.remove();
			calloutContainer=null;
		}
		
		if(text==null || text.isEmpty()) return;
		text=text.trim();
		if(text.length()>40) text=text.substring(0, 40)+"...";
		
		calloutContainer=new Group();
		calloutContainer.setTouchable(Touchable.disabled);
		
		VisLabel calloutLabel=new VisLabel(text, "small");
		VisImage calloutImage=new VisImage(App.getDrawable("callout_bg"));
		// Wide text wraps at 280. Narrow text is widened to expectedW - 24 and centred, and the
		// background adds 24 horizontal and 16 vertical padding.
		if(calloutLabel.getWidth()>280) {
			calloutLabel.setWidth(280);
			calloutLabel.setWrap(true);
			calloutLabel.layout();
		}else if(calloutLabel.getWidth()<Player.expectedW-24){
			calloutLabel.setWidth(Player.expectedW-24);
			calloutLabel.setAlignment(Align.center);
		}
		calloutImage.setSize(calloutLabel.getWidth()+24, calloutLabel.getPrefHeight()+16);
		calloutImage.setPosition(0, 0, Align.center);
		
		calloutLabel.setPosition(0, 0, Align.center);
		
		calloutContainer.addActor(calloutImage);
		calloutContainer.addActor(calloutLabel);
		addActor(calloutContainer);
		updateCalloutPosition(calloutContainer, calloutImage);
		
		calloutContainer.addAction(Actions.sequence(Actions.delay(6f), Actions.alpha(0, 0.5f), Actions.removeActor()));
	}
	
	/**
	 * Overridable factory, called from the constructor.
	 */
	public BetSlot createBetSlot() {
		return new BetSlot(App.getCPlayer().getCurrency());
	}

	public void setBetPosition(float toBetX, float toBetY) {
		betSlot.setPosition(toBetX, toBetY, Align.center);
		addActor(betSlot);
	}
	
	/**
	 * Zero earns nothing to show; for -1500 the text is "-" followed by formatMoney(1500). The
	 * label rises 48 over 2 s with x reset to 0, fades over 0.5 s and is removed.
	 */
	public void animateEarned(long earned) {
		if(earned==0) return;
		
		Group earnedImageLabel=new Group();
		String text=(earned>0?"+":"-")+StringUtil.formatMoney(Math.abs(earned));
		VisLabel earnedLabel=new VisLabel(text, "b-xxx-large");
		earnedLabel.pack();
		earnedLabel.setPosition(-7, 0, Align.center);
		earnedImageLabel.addActor(earnedLabel);
		applyEarnPosition(earnedImageLabel, earnedLabel);
		
		earnedImageLabel.addAction(Actions.sequence(Actions.moveTo(0, earnedImageLabel.getY()+48, 2), Actions.alpha(0, 0.5f), Actions.removeActor()));
		addActor(earnedImageLabel);
	}
	
	protected void applyEarnPosition(Group earnedImageLabel, VisLabel earnedLabel) {
		earnedImageLabel.setPosition(0, 64);
	}

	public boolean isInviteMode() {
		return inviteMode;
	}

	/**
	 * The click action reads the flag at click time, so only the icon of an existing empty-seat
	 * button needs updating.
	 */
	public void setInviteMode(boolean inviteMode) {
		this.inviteMode = inviteMode;
		if(button!=null) button.getStyle().imageUp=App.getDrawable(getButtonDrawable());
	}
	
	private String getButtonDrawable() {
		return isInviteMode()?"ic_add_user":"ic_sit_down";
	}

	public VisLabel getPointLabel() {
		return pointLabel;
	}

	public DigitalCountdown getMatchCountdown() {
		return matchCountdown;
	}

	public int getNamePosition() {
		return namePosition;
	}

	/**
	 * Applied to the current player at once and to later players by setPlayer; setBalancePosition
	 * does the same.
	 */
	public void setNamePosition(int namePosition) {
		this.namePosition = namePosition;
		if(player!=null) player.setNamePosition(namePosition);
	}

	public int getBalancePosition() {
		return balancePosition;
	}

	public void setBalancePosition(int balancePosition) {
		this.balancePosition = balancePosition;
		if(player!=null) player.setBalancePosition(balancePosition);
	}
}
