/*
 * Card sprite that draws slot symbols from a texture atlas. It names each region by a prefix, the
 * drawable name and an index formatted with the pattern "00".
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.util.StringUtil;

public class SlotSprite extends PCCardSprite<PCCard> {
	public final TextureAtlas atlas;
	private String drawableName;
	private int numOfDrawable;

	public SlotSprite(TextureAtlas atlas, String drawableName, float w, float h, float s, int numOfDrawable) {
		this.atlas = atlas;
		this.drawableName = drawableName;
		this.numOfDrawable = numOfDrawable;
		// Region 0 supplies the pixel size used to initialise the sprite, so it must exist in the
		// atlas.
		TextureRegion region = getRegion(0);
		init((int) region.getRegionWidth(), (int) region.getRegionHeight(), w, h, s);
	}

	@Override
	public TextureRegion getRegion(int index) {
		return atlas.findRegion("pc_" + drawableName + "@" + StringUtil.format(index, "00"));
	}

	@Override
	public PCCard createCard(byte index, boolean front) {
		return new PCCard(index, front) {
			@Override
			protected TextureRegionDrawable getDrawable(byte card, boolean front) {
				// Back faces and negative cards use index numOfDrawable, one past the faces: with
				// 7 symbols, the faces are 0–6 and the back is 7.
				TextureRegion region = getRegion(!front || card < 0 ? numOfDrawable : card);
				return new TextureRegionDrawable(region);
			}
		};
	}

	public Drawable[] getDrawables() {
		// Only face regions are returned; the back region is left out.
		Drawable[] drawables = new Drawable[numOfDrawable];
		for (int i = 0; i < drawables.length; i++) {
			drawables[i] = new TextureRegionDrawable(getRegion(i));
		}
		return drawables;
	}
}
