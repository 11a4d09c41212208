/*
 * Celebrates with 24 randomly tinted fireworks and a centred overlay showing a title, a message
 * with the player and game code filled in, and the formatted amount with its unit. The labels fade
 * in one after another, and the overlay removes itself after 15 s unless the close button removes
 * it sooner; fire() adds one firework for each scheduled run.
 */
package com.tellelor.game.callback;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;
import static com.tellelor.util.StringUtil.formatMoney;
import static com.tellelor.util.StringUtil.replaceAll;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ParticleEffectActor;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class CongratulatedBreakjarCallback implements Callback {
	private final String playerBreakjar;
	private final String gameCode;
	private final byte currency;
	private final long value;
	
	public CongratulatedBreakjarCallback(String playerBreakjar, String gameCode, byte currency, long value) {
		super();
		this.playerBreakjar = playerBreakjar;
		this.gameCode = gameCode;
		this.currency = currency;
		this.value = value;
	}
	
	/**
	 * Each firework appears with x in [clientHW/2, 1.5·clientHW) and y in the same range built
	 * from clientHH, with exactly 40 particles and two random RGB triples as its tint.
	 */
	private void fire() {
		ParticleEffectActor particle = new ParticleEffectActor("effects/firework.p", App.getAtlas());
		ParticleEmitter emitter = particle.getEffect().getEmitters().get(0);
		emitter.setMaxParticleCount(40);
		emitter.setMinParticleCount(40);
		emitter.getTint().setColors(new float[] {
				(float) Math.random(), (float) Math.random(), (float) Math.random(), 
				(float) Math.random(), (float) Math.random(), (float) Math.random()});
		particle.getEffect().setPosition((float) App.clientHW * (float) Math.random() + App.clientHW / 2, 
				(float) App.clientHH * (float) Math.random() + App.clientHH / 2);
		App.getStage().addActor(particle);
	}
	
	@Override
	public void call() throws Exception {
		// The first 15 shots start at random delays in [0, 15) s and the last 9 all start at 15 s;
		// closing the overlay does not cancel them.
		for(int i = 0; i < 24; i++) {
			App.schedule(new Runnable() {
				@Override
				public void run() {
					fire();
				}
			}, i < 15 ? 15 * (float) Math.random() : 15);
		}
		
		final Group group = new Group();
		
		final String title = App.getString("CONGRATULATIONS.TITLE");
		// Both placeholders in the CONGRATULATIONS.CONTENT string are replaced: $FULL_NAME$ by
		// playerBreakjar and $GAME_CODE$ by gameCode.
		final String text = replaceAll(replaceAll(App.getString("CONGRATULATIONS.CONTENT"), 
				"$FULL_NAME$", this.playerBreakjar), "$GAME_CODE$", gameCode);
		final VisLabel titleLabel = new VisLabel(title, "b-xx-large");
		titleLabel.setColor(Color.BLUE);
		final VisLabel textLabel = new VisLabel(text, "b-xx-large");
		textLabel.setColor(Color.RED);
		// Any currency other than App.CURRENCY_CHIP gets the IGA suffix.
		final VisLabel amountLabel = new VisLabel(formatMoney(value) + (currency == App.CURRENCY_CHIP ? " XU" : " IGA"), "b-xx-large");
		// The alpha byte 00 starts the amount transparent. Title and text start from the opaque alpha
		// of their preset colours and are made transparent by the instant actions below.
		amountLabel.getColor().set(0x0088ff00);
		titleLabel.setPosition(0, 128, Align.center);
        group.addActor(titleLabel);
        textLabel.setPosition(0, 60, Align.center);
        group.addActor(textLabel);
        amountLabel.setPosition(0, 0, Align.center);
        group.addActor(amountLabel);
        titleLabel.addAction(alpha(0));
        textLabel.addAction(alpha(0));
        amountLabel.addAction(alpha(0));
        // These run alongside the instant alpha(0) actions above, which apply at once while each
        // sequence waits, so the labels stay hidden until they fade in at 1, 2 and 3 s.
        titleLabel.addAction(sequence(delay(1), alpha(1, 1)));
        textLabel.addAction(sequence(delay(2), alpha(1, 1)));
        amountLabel.addAction(sequence(delay(3), alpha(1, 1)));
        // The group holds until 14 s, fades over 1 s and then detaches itself.
        group.addAction(sequence(delay(14), alpha(0, 1), removeActor()));
        group.setPosition(App.clientHW, App.clientHH);
        
        
        titleLabel.setTouchable(Touchable.disabled);
        textLabel.setTouchable(Touchable.disabled);
        amountLabel.setTouchable(Touchable.disabled);
        
        
        // Only the close button stays touchable; it fades in at 1 s and removes the whole overlay
        // immediately.
        VisTextButton btnCancel = App.createTextButton(App.getString("CLOSE"), "btn_green", new Callback() {
            @Override
            public void call() {
                group.remove();
            }
        });
        btnCancel.setSize(160, 64);
        btnCancel.setPosition(0, -160, Align.center);
        btnCancel.addAction(sequence(alpha(0), delay(1), alpha(1, 1)));
        group.addActor(btnCancel);

		App.getStage().addActor(group);
	}
}
