package com.tellelor.game.core.pc;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Card sizes at full (w, h), small (s) and extra small (xs) scale.
 */
public abstract class PCCardSprite<C extends PCCard>{
	public int w, h, hw, hh, xsW, xsH, xsHW, xsHH, sW, sH, sHW, sHH;
	public float sScale, xsScale;

	public void init(int w, int h, float pScale, float pSScale, float pXSScale){
		this.w=Math.round(w*pScale);
		this.h=Math.round(h*pScale);
		// Integer division already floors, so round changes nothing. w=101 gives hw=50.
		this.hw=Math.round(this.w/2); // half w for easier compute
		this.hh=Math.round(this.h/2); // half h for easier compute

		this.sScale=pSScale;
		// E.g. w=150 with pSScale 0.5 gives sW=75 and sHW=37.
		this.sW=Math.round(this.w*pSScale);
		this.sH=Math.round(this.h*pSScale);
		this.sHW=Math.round(this.sW/2); // half w for easier compute
		this.sHH=Math.round(this.sH/2); // half h for easier compute

		this.xsScale=pXSScale;
		this.xsW=Math.round(this.w*pXSScale);
		this.xsH=Math.round(this.h*pXSScale);
		this.xsHW=Math.round(this.xsW/2); // half w for easier compute
		this.xsHH=Math.round(this.xsH/2); // half h for easier compute

	}

	public abstract C createCard(byte id, boolean cfg);
	public abstract TextureRegion getRegion(int regionIndex);
}
