/*
 * Checks that TienLenCard agrees with CardUtil's id tables for all 52 server ids, whether a card
 * is built from the id or from its code. It also checks that sorting follows the game's rank and
 * suit order, and that the advisor, given client ids, answers one single-card case.
 */
package com.tellelor.game.core.playingcard.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.tienlen.ai.TienLenCard;
import com.tellelor.game.core.playingcard.tienlen.ai.TlmnAdvisor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CardEncodingTest {

	/**
	 * Maps a code to its server id and then to the client id that the advisor takes.
	 */
	private static byte id(String humanCode) {
		return CardUtil.idBySvrId.get(CardUtil.idByHumanCode.get(humanCode));
	}

	@Test
	public void encodingMatchesServerIds() {
		List<TienLenCard> cards = new ArrayList<TienLenCard>();
		for (byte svrId = 0; svrId < 52; svrId++) {
			String humanCode = CardUtil.humanCodeById.get(svrId);
			byte clientId = CardUtil.idBySvrId.get(svrId);

			TienLenCard card = TienLenCard.create(svrId);
			assertEquals(svrId, card.getEncoded(), humanCode);
			assertEquals(svrId, TienLenCard.create(humanCode).getEncoded(), humanCode);
			// The client id is suit * 13 + rank - 1 with suits b, t, r, c.
			assertEquals(clientId % 13 + 1, card.getValue(), humanCode);
			// For example, client id 14 gives value 14 % 13 + 1 = 2 and the upper-cased letter at
			// cardTypes[1].
			assertEquals(Character.toUpperCase(CardUtil.cardTypes[clientId / 13]), card.getType(), humanCode);
			cards.add(card);
		}

		// Rank 3 lowest, 2 highest; within a rank B < T < R < C.
		Collections.sort(cards);
		assertEquals("3B", CardUtil.humanCodeById.get(cards.get(0).getEncoded()));
		assertEquals("3T", CardUtil.humanCodeById.get(cards.get(1).getEncoded()));
		// Index 47 is the ace of clubs because the four 2s fill indexes 48 to 51.
		assertEquals("AC", CardUtil.humanCodeById.get(cards.get(47).getEncoded()));
		assertEquals("2C", CardUtil.humanCodeById.get(cards.get(51).getEncoded()));
	}

	@Test
	public void advisorBeatsSingleBySuit() {
		// Only the 10 of hearts tops the 10 of diamonds; the 10 of spades is lower.
		List<Byte> fired = Arrays.asList(id("10R"));
		List<Byte> hand = Arrays.asList(id("10B"), id("10C"), id("9C"));
		// Nothing is raised, so the advisor only has to beat the fired card from the hand.
		List<Byte> suggestion = new TlmnAdvisor().suggest(fired, new ArrayList<Byte>(), hand);
		assertEquals(Arrays.asList(id("10C")), suggestion);
	}
}
