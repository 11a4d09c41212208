/*
 * A VisTextButton whose label counts toward a money amount through an embedded AnimatedNumber that
 * writes text back via setText, driven from act.
 */
package com.tellelor.game.ui;

import com.kotcrab.vis.ui.widget.VisTextButton;

public class AnimatedNumberButton extends VisTextButton {
	private final AnimatedNumber animatedNumber = new AnimatedNumber() {
		@Override
		public void setText(String text) {
			AnimatedNumberButton.this.setText(text);
		}
	};
	
	public AnimatedNumberButton(long initialValue, VisTextButtonStyle style) {
		super("", style);
		setValue(initialValue);
		// This shows the formatted zero start value at once, because actCurrentValue is still 0;
		// act then counts up to initialValue.
		animatedNumber.updateText();
	}
		
	public long getValue() {
		return animatedNumber.getValue();
	}
	
	public void setValue(long value) {
		animatedNumber.setValue(value);
	}
	
	public void finishAnimation() {
		animatedNumber.finishAnimation();
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		animatedNumber.act(delta);
	}
}
