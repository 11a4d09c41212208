package com.tellelor.game.core.playingcard.phom;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.State;
import com.tellelor.game.core.StateCommand;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.place.Place;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.List;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.GameTable
{
	/**
	 * Pulsing border created in createUI. The same single instance is handed to each newly
	 * highlighted card, so only one card shows it at a time.
	 */
	private Actor	highlightAnimation;
	/**
	 * Card that last received a highlight. Its animation is removed before another card is
	 * highlighted, and it stays null until the first highlight.
	 */
	private PCCard	highlightedCard;

	public GameTable(String id, Place place)
	{
		super(id, place);
	}

	public void createUI() throws Exception
	{
		super.createUI();
		highlightAnimation = new VisImage("card_border");
		// Fades to half alpha over 0.5s, then back to full over 0.5s, and repeats forever, giving
		// one pulse per second.
		highlightAnimation.addAction(Actions.forever(Actions.sequence(Actions.alpha(0.5f, 0.5f), Actions.alpha(1f, 0.5f))));
	}

	protected void presentMyGrade(byte val)
	{
		super.presentMyGrade(val);
		// Only grade 1 adds the big icon on the center slot, but the dimming below runs for every
		// grade.
		if (val == 1)
		{
			PCCardSlot cardSlot = getCenterCardSlot();
			if (cardSlot != null)
				cardSlot.setIcon("grade1_big", (byte) 0, false);
		}
		turnLightOff();
	}

	private void turnLightOff()
	{
		if (getSlots() == null)
			return;

		for (PCTableSlot slot : getSlots())
		{
			// The player's own cards keep their full color.
			if (slot.getId() == getCPlayerSlotId())
				continue;
			int l = 0;
			for (PCCardLine line : slot.getCardSlot().getLines())
			{
				if (l == 1)
					line.toFront();
				else
					line.setCardsColor(0.5f, 0.5f, 0.5f, 1);
				++l;
			}
		}
	}

	public void loadBoardData(InboundMessage inboundMessage, boolean preload) throws Exception
	{
		// The base class rebuilds the board first, and then each line of every slot has
		// resetZIndex called so its stacking order is recomputed.
		super.loadBoardData(inboundMessage, preload);
		if (getSlots() == null)
			return;

		for (PCTableSlot tSlot : getSlots())
		{
			PCCardSlot slot = tSlot.getCardSlot();
			for (PCCardLine line : slot.getLines())
				line.resetZIndex();
		}
	}

	protected void setPlayerAttr(byte slotId, String attr, String val, byte oldMoneyType)
	{
		if (attr.equals("full_band"))
		{
			App.playSound("completed");
			// For "full_band" the sound plays and the base class receives -1 instead of the given
			// slot id.
			slotId = -1;
		}
		super.setPlayerAttr(slotId, attr, val, oldMoneyType);
	}

	public void setTurn(byte turn, long turnTime, long calledTime)
	{
		// while taking or eating, remove the old status at this slot if it exists
		super.setTurn(turn, turnTime, calledTime);
		State state = getState();
		if (state != null)
		{
			// Clearing happens only in the "take" or "eat" states and only when turnTime is
			// positive. It runs after the base turn update.
			if ("take".equals(state.code) || "eat".equals(state.code))
			{
				PCTableSlot slot = getSlot(turn);
				if (slot != null && turnTime > 0)
				{
					PCCardSlot cSlot = slot.getCardSlot();
					if (cSlot != null)
						cSlot.setIcon(null, (byte) 0, false);
					slot.setStatus(null);
				}
			}
		}
	}

	/**
	 * TAKE gets its own 72x72 localized text button, the two drop commands get fixed backgrounds,
	 * and every other command uses getStateButtonStyle(turn, null).
	 */
	public Actor createStateButton(byte turn, StateCommand command, Callback callback, String background)
	{
		if ("TAKE".equals(command.code))
		{
			VisTextButton button = App.createTextButton(App.getString("TAKE"), "ingame", callback);
			button.setSize(72, 72);
			return button;
		}
		else if ("DROP_AVAILABLE_BAND".equals(command.code))
			return super.createStateButton(turn, command, callback, "btn_drop_available_band");
		else if ("DROP_BAND".equals(command.code))
			return super.createStateButton(turn, command, callback, "btn_drop_band");
		return super.createStateButton(turn, command, callback, getStateButtonStyle(turn, null));
	}

	@Override
	public void updateStateButton()
	{
		super.updateStateButton();

		Map<String, Actor> buttons = getStateButtonByCommandCode();
		if (buttons == null)
			return;

		if (ui == null)
			return;

		// TAKE sits at the screen center. The other buttons are anchored bottom-right, 10px from
		// the right edge, at heights based on cs.h.
		Actor button = buttons.get("TAKE");
		if (button != null)
			button.setPosition(App.clientHW, App.clientHH, Align.center);

		// Only the first of REMOVE, DROP_AVAILABLE_BAND and EAT that exists is placed, at y = cs.h
		// + 42. Any others keep the base layout.
		button = buttons.get("REMOVE");
		if (button == null)
			button = buttons.get("DROP_AVAILABLE_BAND");
		if (button == null)
			button = buttons.get("EAT");
		if (button != null)
		{
			button.setSize(205, 72);
			button.setPosition(App.clientWidth - 10, cs.h + 10 + 32, Align.bottomRight);
		}

		// Stacked one button height (72) plus a 10px gap above the previous slot: y = cs.h + 124.
		button = buttons.get("DROP_BAND");
		if (button != null)
		{
			button.setSize(205, 72);
			button.setPosition(App.clientWidth - 10, cs.h + 10 + 72 + 10 + 32, Align.bottomRight);
		}

		// SEND_CARD, or IGNORE if SEND_CARD is absent, goes one button width plus a gap (215px) to
		// the left of the REMOVE/EAT position.
		button = buttons.get("SEND_CARD");
		if (button == null)
			button = buttons.get("IGNORE");
		if (button != null)
		{
			button.setSize(205, 72);
			button.setPosition(App.clientWidth - 10 - 205 - 10, cs.h + 10 + 32, Align.bottomRight);
		}
	}

	@Override
	protected String[] getVisibleCommandCodes()
	{
		// Only these seven command codes are shown as state buttons on this table.
		return new String[] {"SEND_CARD",
			"DROP_AVAILABLE_BAND",
			"DROP_BAND",
			"REMOVE",
			"TAKE",
			"EAT",
			"IGNORE"
		};
	}

	@Override
	public void doCreateHandlers()
	{
		super.doCreateHandlers();
		// The message carries two bytes, read in order: a card or slot id, then a location code.
		// Location codes other than 0 to 3 do nothing.
		App.instance.ws.registerHandler("HIGHLIGHT", new RequestHandler()
		{
			public void handle(String action, InboundMessage inboundMessage) throws Exception
			{
				byte card = inboundMessage.readByte();
				byte location = inboundMessage.readByte();

				if (getSlots() == null)
					return; //security check

				if (location == 0 || location == 1)
				{
					// The server's card id is mapped to the client id before searching. Location 0
					// ("hand") passes a null border, and location 1 passes the pulsing one.
					byte cardId = CardUtil.idBySvrId.get(card).byteValue();
					boolean hand = location == 0;
					for (PCTableSlot slot : getSlots())
					{
						PCCardSlot cSlot = slot.getCardSlot();
						if (cSlot == null)
							continue;
						PCCard phomCard = cSlot.findCard(cardId);
						if (phomCard == null)
							continue;

						//highlight
						if (highlightedCard != null)
							highlightedCard.removeAnimation();
						phomCard.setAnimation(hand ? null : highlightAnimation, 7, 7);
						highlightedCard = phomCard;
						// Stops at the first slot holding the card, so at most one card is
						// highlighted per message.
						return;
					}
				}
				else if (location == 2 || location == 3)
				{
					// here the first byte is a slot id: dim (2) or restore (3) that slot's card line 3
					byte slotId = card;
					// The player's own card lines are never dimmed this way.
					if (slotId == getCPlayerSlotId())
						return; //security check

					PCTableSlot slot = getSlot(slotId);

					if (slot == null)
						return;
					// Location 2 dims the line to gray 0.5, and location 3 restores full color 1.
					float color = location == 2 ? 0.5f : 1;
					slot.getCardSlot().getCardLine((byte) 3).setCardsColor(color, color, color, 1);
				}
			}
		});
	}

	public void destroyHandlers()
	{
		super.destroyHandlers();
		App.instance.ws.unregisterHandler("HIGHLIGHT");
	}

	@Override
	protected void debug(List<String> commands)throws Exception {
		super.debug(commands);
		// After the base debug handling, the command "turnLightOff" runs the dimming directly.
		switch (commands.get(0)) {
			case "turnLightOff":
				turnLightOff();
				break;
		}
	}

	@Override
	public String getGameName()
	{
		return "Phom";
	}
}
