/*
 * A VisLabel counterpart of the animated money button, with three constructors for the default, an
 * explicit, or a named style. Each delegates value handling and per-frame animation to an embedded
 * AnimatedNumber.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisLabel;

public class AnimatedNumberLabel extends VisLabel {
	private final AnimatedNumber animatedNumber = new AnimatedNumber() {
		@Override
		public void setText(String text) {
			AnimatedNumberLabel.this.setText(text);
		}
	};
	
	public AnimatedNumberLabel(long initialValue) {
		setValue(initialValue);
		// Each constructor displays the formatted zero start value right away; the following act
		// calls count from zero to initialValue.
		animatedNumber.updateText();
	}
	
	public AnimatedNumberLabel(long initialValue, Label.LabelStyle style) {
		super("", style);
		setValue(initialValue);
		animatedNumber.updateText();
	}
	
	public AnimatedNumberLabel(long initialValue, String styleName) {
		super("", styleName);
		setValue(initialValue);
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
