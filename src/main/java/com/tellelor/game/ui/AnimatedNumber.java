/*
 * Shows a money amount that moves toward its target over 1.5 seconds in 100 ms steps, and
 * subclasses supply setText to display it. setValue only records the target. act, called each
 * frame, advances the shown value and pushes formatted text, while finishAnimation jumps straight
 * to the target.
 */
package com.tellelor.game.ui;

import com.tellelor.util.StringUtil;

public abstract class AnimatedNumber {
	private long value = 0;
	private long actBeginValue = 0, actTargetValue= 0, actCurrentValue = 0;
	private long actStartTime;
	private long textValue = Long.MIN_VALUE;
	
	public AnimatedNumber() { }
	
	public long getValue() {
		return value;
	}
	
	public void setValue(long value) {
		this.value = value;
	}

	public void act(float delta) {
		if (actCurrentValue != value) {			
			long now = System.currentTimeMillis();
			// A target change mid-run restarts the 1.5 s run from the number currently shown.
			if (actTargetValue != value) {				
				actStartTime = now;
				actBeginValue = actCurrentValue;
				actTargetValue = value;
			}
			if (now >= actStartTime + 1500)
				actCurrentValue = value;
			else {
				long t = now - actStartTime;
				// Example: begin 0, target 3000, 250 ms elapsed gives n = 200, d = 600000, shown
				// value 400.
				long n = (t / 100) * 100;
				long d = (actTargetValue - actBeginValue) * n;				
				actCurrentValue = actBeginValue + d / 1500;
			}
			updateText();
		}
	}
	
	public void updateText() {
		if (textValue == actCurrentValue)
			return;
		setText(StringUtil.formatMoney(actCurrentValue));
		textValue = actCurrentValue;
	}

	public abstract void setText(String text);
	
	public void finishAnimation() {
		actCurrentValue = value;
		updateText();
	}
}
