/*
 * Poker seat card slot: it creates PokerCardLine lines and places each one by the seat's placement
 * code. It also shows an animated band-name label next to the first line and keeps the slot icon
 * just above the player's area. setBandName replaces any previous label, so at most one band name
 * is shown.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.game.ui.Player;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PokerCardSlot extends PCCardSlot
{
	private Group bandNameContainer;

	public PokerCardSlot(PCCardSprite cardSprite, byte id, boolean me)
	{
		super(cardSprite, id, me);
	}

	public PCCardLine createCardLine()
	{
		return new PokerCardLine(cs);
	}

	protected void applyPosition(byte id, PCCardLine cardLine)
	{
		String placement = getPlacement();
		// Scale depends on placement: center uses cs.sScale * 0.9, bottom uses cs.sScale, and all
		// side and corner seats use cs.xsScale.
		cardLine.setScale(placement.equals("c") ? cs.sScale * 0.9f : (placement.equals("b") ? cs.sScale : cs.xsScale));
		addActor(cardLine);

		switch (placement)
		{
			case "c": //center
				if (id == 0)
				{
					cardLine.setPosition(0, 0);
					cardLine.update(0, 0, 0, 0, Align.center);
				}
				else
				{
					cardLine.setPosition(0, App.landscapeMode ? -16 : -96);
					cardLine.update(cs.w * 5, 0.0f, cs.w + 8, 0, Align.center);
				}
				break;
			case "b": //bottom
				cardLine.setPosition(Player.expectedHW + cs.sHW, -20);
				cardLine.update(cs.hw, 0.0f, cs.w, 0, Align.left);
				break;
			case "t": //top
				cardLine.setPosition(0, -(Player.expectedHH + cs.sHH + 20));
				cardLine.update(cs.hw, 0.0f, cs.w, 0, Align.center);
				break;
			case "l": //left
				// Left-side seats put the cards to the right of the player area and right-side
				// seats mirror this with negative x. Corner seats also sit 20px lower.
				cardLine.setPosition(Player.expectedHW + cs.xsHW, 0);
				cardLine.update(cs.hw, 0.0f, cs.w, 0, Align.left);
				break;
			case "bl":
			case "tl": //left corners
				cardLine.setPosition(Player.expectedHW + cs.xsHW, -20);
				cardLine.update(cs.hw, 0.0f, cs.w, 0, Align.left);
				break;
			case "r": //right
				cardLine.setPosition(-(Player.expectedHW + cs.xsHW), 0);
				cardLine.update(cs.hw, 0.0f, cs.w, 0, Align.right);
				break;
			case "br":
			case "tr": //right corners
				cardLine.setPosition(-(Player.expectedHW + cs.xsHW), -20);
				cardLine.update(cs.hw, 0.0f, cs.w, 0, Align.right);
		}
	}

	public void setBandName(String bandName)
	{
		// The previous label is always removed, so null or empty input just clears the band name.
		if (bandNameContainer != null)
		{
			bandNameContainer.remove();
			bandNameContainer = null;
		}
		if (bandName != null && bandName.length() > 0)
		{
			VisLabel label = new VisLabel(bandName, "xx-large");
			label.getColor().set(0xffff88ff);
			label.setPosition(0, 0, Align.center);
			bandNameContainer = new Group();
			bandNameContainer.addActor(label);
			PCCardLine line = getLines().getFirst();
			float x = line.getX();
			// The label starts from the first line's x and is shifted by cs.sHW toward the side
			// the cards extend on. It sits 8px below that line.
			switch (getPlacement())
			{
				case "l":
				case "tl":
				case "bl":
					x += cs.sHW;
					break;
				case "r":
				case "tr":
				case "br":
					x -= cs.sHW;
			}
			bandNameContainer.setPosition(x, line.getY() - 8);
			addActor(bandNameContainer);
			// Pops in by growing from quarter size to full size over 0.5s.
			bandNameContainer.setScale(0.25f);
			bandNameContainer.addAction(Actions.scaleTo(1, 1, 0.5f));
		}
	}

	@Override
	public void applyIconPosition() {
		super.applyIconPosition();
		Actor iconImage = getIconImage();
		if (iconImage != null)
			iconImage.setPosition(0, 40 - Player.expectedHH, Align.center);
	}
}
