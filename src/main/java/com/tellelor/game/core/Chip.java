/*
 * Keeps a static table of chip denominations and their sprites, builds chip images from a
 * denomination and a style, and splits a money amount into chip counts. init must run before any
 * Chip is built or divide is called, because both read chipValues, chipIndexes and chipSprite.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Chip extends VisImage {

	public static int[] chipValues;
	public static Map<Integer, Integer> chipIndexes;

	public static Sprite[][] chipSprite = new Sprite[2][];

	public static void init(TextureAtlas sprites) {
		chipValues = new int[] { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000,
				200000, 500000, 1000000, 2000000, 5000000, 10000000, 20000000, 50000000, 100000000, 200000000,
				500000000 };
		// Maps each denomination back to its position in chipValues, which is also its column in
		// chipSprite.
		chipIndexes = new HashMap<Integer, Integer>();

		for (int j = 0; j < chipSprite.length; j++) {
			chipSprite[j] = new Sprite[chipValues.length];
		}

		for (int i = 0; i < chipValues.length; i++) {
			for (int j = 0; j < chipSprite.length; j++) {
				chipSprite[j][i] = sprites.createSprite("currency" + j);
			}
			chipIndexes.put(chipValues[i], i);
		}
		// Chip size is taken from the first style-0 sprite and used for every chip.
		chipW = (int) chipSprite[0][0].getWidth();
		chipH = (int) chipSprite[0][0].getHeight();
	}

	public static int chipW;
	public static int chipH;

	public int denomination;

	public Chip(int denomination, int style) {
		// A denomination that is not in chipValues has no index, so unboxing the null lookup
		// throws NullPointerException.
		super(chipSprite[style][chipIndexes.get(denomination)]);
		this.denomination = denomination;
		setOrigin(Align.center);
	}

	// Splits an amount into chip denominations, largest first (denomination -> count).
	public static Map<Integer, Integer> divide(long money) {
		Map<Integer, Integer> st = new LinkedHashMap<Integer, Integer>();
		// Greedy from the largest value down, e.g. 1234 gives 1000:1, 200:1, 20:1, 10:1, 2:2. Zero
		// or negative money breaks on the first pass and returns an empty map.
		for (int i = chipValues.length - 1; i >= 0; i--) {
			int chip = chipValues[i];
			int count = (int) (money / chip);
			if (count > 0) {
				st.put(chip, count);
			}
			money = money - (long) count * chip;
			if (money <= 0) {
				break;
			}
		}
		return st;
	}
}
