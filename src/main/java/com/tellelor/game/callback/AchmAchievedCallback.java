/*
 * Celebrates with a burst of randomly tinted fireworks and a centred overlay: a title, an image on
 * a spinning backdrop, the name and the prize, fading in one by one and removed after 15 s. call()
 * spaces showings through the static nextAchmTime so that overlays queue instead of overlapping,
 * while present() builds the overlay and schedules fire().
 */
package com.tellelor.game.callback;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ParticleEffectActor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class AchmAchievedCallback implements Callback {
	private final String gameId;
	private final String code;
	private final String name;
	private final int prize;
	
	public AchmAchievedCallback(String gameId, String code, String name, int prize) {
		super();
		this.gameId = gameId;
		this.code = code;
		this.name = name;
		this.prize = prize;
	}
	
	/**
	 * Places one firework with x in [clientHW/2, 1.5·clientHW) and y in the same range built from
	 * clientHH; the first emitter is fixed at 40 particles and tinted with two random RGB triples.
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
	
	/**
	 * Shared by all instances: the earliest time in ms for the next showing; it starts at 0, so
	 * the first call presents at once.
	 */
	private static long nextAchmTime;
	
	@Override
	public void call() throws Exception {
		long now = System.currentTimeMillis();
		// Example: calls at 0, 5000 and 6000 ms present at once, then after 10 s, then after 24 s,
		// leaving nextAchmTime at 45000; each 15000 ms slot matches the overlay's 14 s hold plus
		// its 1 s fade.
		if(nextAchmTime < now) {
			present();
			nextAchmTime = now + 15000l;
		} else {
			App.schedule(new Runnable() {
				@Override
				public void run() {
					present();
				}
			}, (nextAchmTime - now) / 1000f);
			nextAchmTime += 15000l;
		}
	}

	public void present() {
		// The first 15 fireworks start at random delays in [0, 15) s and the last 9 all start at
		// 15 s; closing the overlay does not cancel them.
		for(int i = 0; i < 24; i++) {
			App.schedule(new Runnable() {
				@Override
				public void run() {
					fire();
				}
			}, i < 15 ? 15 * (float) Math.random() : 15);
		}
		
		final Group group = new Group();
		final String uri = "/com/tellelor/game/images/achm/" + gameId + "/" + code.toLowerCase() + ".png";
        final VisLabel title = new VisLabel(App.getString("ACHIEVEMENT_ACHIEVED"), "b-large");
        final VisImage achm = App.instance.tc.createExternalImage(App.getUI().cdn + uri, null, 160, 160);
        final VisLabel name = new VisLabel(this.name, "b-large");
        final VisLabel prize = new VisLabel("+" + this.prize + " " + App.getString("MONEY_UNIT"), "b-medium");
        // Color.set(int) reads RGBA8888, so these alpha bytes of 00 keep the three labels
        // invisible until their alpha(1, 1) fades.
        title.getColor().set(0xffffff00);
        name.getColor().set(0x44ffff00);
        prize.getColor().set(0xffff4400);
        title.setPosition(0, 128, Align.center);
        group.addActor(title);
        achm.setOrigin(Align.center);
        achm.setPosition(0, 16, Align.center);
        group.addActor(achm);
        name.setPosition(0, -96, Align.center);
        group.addActor(name);
        prize.setPosition(0, -136, Align.center);
        group.addActor(prize);
        title.addAction(alpha(1, 1));
        achm.setScale(0);
        achm.addAction(sequence(delay(1), scaleTo(1, 1, 1)));
        name.addAction(sequence(delay(2), alpha(1, 1)));
        prize.addAction(sequence(delay(3), alpha(1, 1)));
        // Timeline: title 0–1 s, image 1–2 s, name 2–3 s, prize 3–4 s; the group holds until 14 s,
        // then fades and removes itself.
        group.addAction(sequence(delay(14), alpha(0, 1), removeActor()));
        
        final VisImage coins = new VisImage(App.getDrawable("win_coin_bg"));
        coins.setSize(480, 480);
        coins.setOrigin(Align.center);
        coins.setPosition(0, 16, Align.center);
        coins.setScale(0);
        coins.addAction(sequence(delay(1), scaleTo(1, 1, 1)));
        coins.addAction(forever(rotateBy(360, 1)));
        // Index 0 puts the coins behind every other child.
        group.addActorAt(0, coins);

        group.setPosition(App.clientHW, App.clientHH);


        title.setTouchable(Touchable.disabled);
        achm.setTouchable(Touchable.disabled);
        name.setTouchable(Touchable.disabled);
        prize.setTouchable(Touchable.disabled);
        coins.setTouchable(Touchable.disabled);


        VisTextButton btnCancel = App.createTextButton(App.getString("CLOSE"), "btn_purple", new Callback() {
            @Override
            public void call() {
                group.remove();
            }
        });
        btnCancel.setSize(160, 64);
        btnCancel.setPosition(0, -192, Align.center);
        btnCancel.addAction(sequence(alpha(0), delay(1), alpha(1, 1)));
        group.addActor(btnCancel);

		App.getStage().addActor(group);
	}
}
