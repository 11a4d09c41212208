/*
 * Card line that fans a hand of exactly two cards after the base alignment: the two cards get
 * opposite targetR values of 9 and -9. The direction depends on the line's alignment, and centered
 * lines keep the base result.
 */
package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.utils.Align;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSprite;

import java.util.List;

public class PokerCardLine extends PCCardLine
{
	public PokerCardLine(PCCardSprite<PCCard> cardSprite)
	{
		super(cardSprite);
	}

	@Override
	public void alignElements(boolean animated)
	{
		super.alignElements(animated);
		List<PCCard> cards = getCards();
		int size = cards.size();
		if (size == 2)
		{
			switch (getAlign())
			{
				case Align.right:
				case Align.topRight:
				case Align.bottomRight:
					cards.get(0).targetR = -9;
					cards.get(1).targetR = 9;
					break;
				case Align.center:
					break;
				default:
					cards.get(0).targetR = 9;
					cards.get(1).targetR = -9;
			}
		}
	}
}
