/*
 * Plays a level-up celebration on the stage: a burst of randomly timed, randomly tinted fireworks,
 * plus a centred group in which the old medal shrinks away. The new medal and level name then
 * appear over a spinning coin backdrop, and a close button fades in. The group fades out and
 * removes itself after 14 seconds, or sooner when the close button is pressed.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ParticleEffectActor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class UpdateLevelCallback implements Callback {
	private final int oldLevel;
	private final int newLevel;
	private final String newLevelName;

	public UpdateLevelCallback(int oldLevel, int newLevel, String newLevelName) {
		this.oldLevel = oldLevel;
		this.newLevel = newLevel;
		this.newLevelName = newLevelName;
	}

	/**
	 * Each call adds one firework actor. Emitter 0 is forced to exactly 40 particles and given a
	 * random six-value tint, and the effect is placed at a random point between half and one and a
	 * half times clientHW horizontally and clientHH vertically.
	 */
	private void fire() {
		ParticleEffectActor act = new ParticleEffectActor("effects/firework.p", App.getAtlas());
		ParticleEmitter emitter = act.getEffect().getEmitters().get(0);
		emitter.setMaxParticleCount(40);
		emitter.setMinParticleCount(40);
		emitter.getTint().setColors(new float[]{(float) Math.random(),
				(float) Math.random(), (float) Math.random(),
				(float) Math.random(), (float) Math.random(),
				(float) Math.random()});

		act.getEffect().setPosition(App.clientHW * (float) Math.random() + App.clientHW / 2, App.clientHH * (float) Math.random() + App.clientHH / 2);
		App.getStage().addActor(act);
	}

	@Override
	public void call() throws Exception {
		// Schedules 24 fireworks: the first 15 get random delays below 15 and the last 9 all use a
		// delay of 15, so a scattered start ends in a final volley.
		for (int i = 0; i < 24; i++) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					fire();
				}
			};
			float delay = 15;
			if (i < 15) {
				delay = 15 * (float) Math.random();
			}
			App.schedule(runnable, delay);
		}

		final Group group = new Group();
		VisLabel levelIntroLabel = new VisLabel(App.getString("LEVEL_ACHIEVED"), "b-large");
		// Medal URLs append the level number to this base, so level 7 gives a path ending in
		// medal7.png.
		String baseLevelImage = App.instance.getServerHttpURL() + "/com/tellelor/game/images/level/medal";
		VisImage oldLevelImage = App.instance.tc.createExternalImage(baseLevelImage + oldLevel + ".png", null, 160, 160);
		VisImage newLevelImage = App.instance.tc.createExternalImage(baseLevelImage + newLevel + ".png", null, 160, 160);
		VisLabel newLevelLabel = new VisLabel(newLevelName, "b-large");

		levelIntroLabel.getColor().set(0xFF008800);
		newLevelLabel.getColor().set(0x88FF00);


		// Children are placed around the group's origin, which is later moved to clientHW,
		// clientHH. Both medals share one spot, so the scale swap reads as a replacement.
		levelIntroLabel.setPosition(0, 128, Align.center);
		group.addActor(levelIntroLabel);
		oldLevelImage.setOrigin(Align.center);
		oldLevelImage.setPosition(0, 16, Align.center);
		group.addActor(oldLevelImage);
		newLevelImage.setOrigin(Align.center);
		newLevelImage.setPosition(0, 16, Align.center);
		group.addActor(newLevelImage);
		newLevelLabel.setPosition(0, -96, Align.center);
		group.addActor(newLevelLabel);

		levelIntroLabel.addAction(alpha(1, 1));
		oldLevelImage.setScale(1);
		// The new medal starts at scale 0. The old medal shrinks during the second second, the new
		// medal grows during the third, and the level name fades in during the fourth.
		newLevelImage.setScale(0);
		oldLevelImage.addAction(sequence(delay(1), scaleTo(0, 0, 1)));
		newLevelImage.addAction(sequence(delay(2), scaleTo(1, 1, 1)));
		newLevelLabel.addAction(sequence(delay(3), alpha(1, 1)));
		// Removes the whole group once it has faded, so nothing is left on the stage even if close
		// is never pressed.
		group.addAction(sequence(delay(14), alpha(0, 1), Actions.removeActor()));


		VisImage coinBg = new VisImage(App.getDrawable("win_coin_bg"));
		coinBg.setSize(480, 480);
		coinBg.setOrigin(Align.center);
		coinBg.setPosition(0, 16, Align.center);

		coinBg.setScale(0);
		coinBg.addAction(sequence(delay(2), scaleTo(1, 1, 1)));
		coinBg.addAction(forever(rotateBy(360, 1)));
		// Index 0 draws the coin backdrop beneath the medals and labels. Its scale-in matches the
		// new medal's, and its spin runs until the group is removed.
		group.addActorAt(0, coinBg);

		group.setPosition(App.clientHW, App.clientHH);
		// The decorative children ignore input, so they never intercept touches.
		levelIntroLabel.setTouchable(Touchable.disabled);
		oldLevelImage.setTouchable(Touchable.disabled);
		newLevelImage.setTouchable(Touchable.disabled);
		newLevelLabel.setTouchable(Touchable.disabled);
		coinBg.setTouchable(Touchable.disabled);

		VisTextButton closeButton = App.createTextButton(App.getString("CLOSE"), "btn_purple", new Callback() {
			@Override
			public void call() {
				group.remove();
			}
		});
		closeButton.setSize(160, 64);
		closeButton.setPosition(0, -160, Align.center);
		// The button starts fully transparent and fades in during the second second.
		closeButton.addAction(sequence(alpha(0), delay(1), alpha(1, 1)));
		group.addActor(closeButton);

		App.getStage().addActor(group);
	}
}
