/*
 * Builds fixed lookup tables between a client card id, a server card id and a human code such as
 * "10T", all filled once in the static block. The array converters do one map lookup per element.
 * A card that is not in a map makes get return null, and unboxing that null throws
 * NullPointerException.
 */
package com.tellelor.game.core.playingcard;

import java.util.LinkedHashMap;
import java.util.Map;

public class CardUtil {
	public static Map<Byte, Byte> idBySvrId = new LinkedHashMap<Byte, Byte>();
	public static Map<String, Byte> idByHumanCode = new LinkedHashMap<String, Byte>();

	public static Map<Byte, Byte> svrIdById = new LinkedHashMap<Byte, Byte>();
	public static Map<Byte, String> humanCodeById = new LinkedHashMap<Byte, String>();

	public static char[] cardTypes = { 'b', 't', 'r', 'c' };

	static {
		for (int i = 0; i < cardTypes.length; i++) {
			char cardType = cardTypes[i];

			// Each of the four letters gets a block of 13 ids, from 0 to 51.
			int cardStartId = i * 13;

			for (int j = 1; j < 14; j++) {
				byte id = (byte) (cardStartId + j - 1);
				// The server id puts the suit blocks in reverse order. For example, i=0, j=1 gives
				// id 0 and svrId 39. The swap is its own inverse, so idBySvrId and svrIdById hold
				// the same pairs for 0..51.
				byte svrId = (byte) ((3 - i) * 13 + j - 1);

				String cardNum = (j == 1 ? "A" : j == 11 ? "J" : j == 12 ? "Q" : j == 13 ? "K" : String.valueOf(j));
				String humanCode = (cardNum + cardType).toUpperCase();

				idBySvrId.put(id, svrId);
				svrIdById.put(svrId, id);

				// Human codes are keyed to server ids, not to client ids. For example, "10T" comes
				// from i=1, j=10 and gives 2*13+9=35.
				idByHumanCode.put(humanCode, svrId);
				humanCodeById.put(svrId, humanCode);
			}
		}

		// Server id -1 and client id CLOSED_ID both stand for a face-down card. "BACK" maps to
		// that -1.
		idBySvrId.put((byte) -1, PlayingCardSprite.CLOSED_ID);
		svrIdById.put(PlayingCardSprite.CLOSED_ID, (byte) -1);

		idByHumanCode.put("BACK", (byte) -1);
		humanCodeById.put((byte) -1, "BACK");
	}

	public static byte[] svrIdsToIds(byte[] svrIds) {
		byte[] ids = new byte[svrIds.length];
		for (int i = 0; i < svrIds.length; i++) {
			byte svrId = svrIds[i];
			ids[i] = idBySvrId.get(svrId);
		}
		return ids;
	}

	public static byte[] idsToSvrIds(byte[] ids) {
		byte[] svrIds = new byte[ids.length];
		for (int i = 0; i < ids.length; i++) {
			byte id = ids[i];
			svrIds[i] = svrIdById.get(id);
		}
		return svrIds;
	}

	public static byte[] humanCodesToIds(String[] humanCodes) {
		byte[] ids = new byte[humanCodes.length];
		for (int i = 0; i < humanCodes.length; i++) {
			String humanCode = humanCodes[i];
			ids[i] = idByHumanCode.get(humanCode);
		}
		return ids;
	}

	public static String[] idsToHumanCodes(byte[] ids) {
		String[] humanCodes = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			byte id = ids[i];
			humanCodes[i] = humanCodeById.get(id);
		}
		return humanCodes;
	}
}
