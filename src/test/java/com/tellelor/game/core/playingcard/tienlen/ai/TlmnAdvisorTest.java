package com.tellelor.game.core.playingcard.tienlen.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tellelor.game.core.playingcard.CardUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The advisor's rules, with cards written as codes ("10C") and turned into the client ids it is given. */
public class TlmnAdvisorTest {

	private static List<Byte> ids(String codes) {
		List<Byte> ids = new ArrayList<Byte>();
		for (String code : codes.split(" ")) {
			if (!code.isEmpty())
				ids.add(CardUtil.idBySvrId.get(CardUtil.idByHumanCode.get(code)));
		}
		return ids;
	}

	/** The codes of the cards suggested to add, or null. */
	private static String suggest(String toBeat, String raised, String rest) {
		List<Byte> suggestion = new TlmnAdvisor().suggest(ids(toBeat), ids(raised), ids(rest));
		if (suggestion == null)
			return null;
		StringBuilder codes = new StringBuilder();
		for (byte id : suggestion)
			codes.append(codes.length() == 0 ? "" : " ").append(CardUtil.humanCodeById.get(CardUtil.svrIdById.get(id)));
		return codes.toString();
	}

	@Test
	public void leadingCompletesTheLongestBandOfTheRaisedCards() {
		// A pair is tried before a straight; without a pair the raised card gets the longest straight.
		assertEquals("5C", suggest("", "5B", "5C 6T 7R KC"));
		assertEquals("6T 7R 8B", suggest("", "5B", "6T 7R 8B KC"));
		assertEquals("4T 4R 5B 5C", suggest("", "3B 3T", "4T 4R 5B 5C 9C"));
		// Nothing raised and nothing to beat: no advice; a lone card with no band: none either.
		assertNull(suggest("", "", "5C 6T 7R"));
		assertNull(suggest("", "KB", "5C 6T 9R"));
	}

	@Test
	public void beatsASinglePairOrStraightWithTheLowestThatIsHigher() {
		assertEquals("10T", suggest("9R", "", "3B 9B 10T 2C"));
		// Same rank: the pair must hold a higher suit than the top of the fired pair.
		assertEquals("7B 7C", suggest("7R 7T", "", "7B 7C 8B 8T"));
		assertEquals("8T", suggest("7R 7T", "8B", "8T 9C"));
		// Straights of the same length whose top card tops the fired top (7 of clubs).
		assertEquals("6T 7B 8R", suggest("5C 6B 7T", "", "4B 5B 6T 7B 8R 9C"));
		assertEquals("6T 7B", suggest("5C 6B 7T", "8R", "4B 5B 6T 7B 9C"));
		// Same ranks: a lower suit of the top rank is passed over for a higher one.
		assertEquals("5B 6T 7C", suggest("5C 6B 7T", "", "5B 6T 7B 7C"));
		assertEquals("3B 3T 4R 4C 5B 5C", suggest("3R 3C 4B 4T 5T 5R", "", "3B 3T 4R 4C 5B 5T 5C"));
	}

	@Test
	public void cutsTwosWithPairRunsOrFourOfAKind() {
		assertEquals("3B 3T 4R 4C 5B 5T", suggest("2C", "", "3B 3T 4R 4C 5B 5T 9C"));
		assertEquals("8B 8T 8R 8C", suggest("2B 2T", "", "8B 8T 8R 8C KC"));
		// A three-pair run is beaten by four of a kind when no higher run is held.
		assertEquals("JB JT JR JC", suggest("4B 4T 5B 5T 6B 6T", "", "JB JT JR JC 3C"));
	}

	@Test
	public void nothingFound() {
		assertNull(suggest("2C", "", "3B 5T KC AC"));
		assertNull(suggest("9C 10C JC", "", "3B 4T 5R 9B 10B"));
		assertNull(suggest("KB KT", "", "KR QB QC AC"));
		assertNull(suggest("9R", "", ""));
	}
}
