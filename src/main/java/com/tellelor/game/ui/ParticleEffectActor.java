/*
 * Plays a particle effect loaded from an internal file and an atlas. It starts when added to a
 * stage, advances on each act, and removes itself once complete; remove disposes of the effect.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class ParticleEffectActor extends Actor{
	private ParticleEffect effect;
	
	public ParticleEffectActor(String path, TextureAtlas atlas) {
		effect = new ParticleEffect();
		effect.load(Gdx.files.internal(path), atlas);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		effect.draw(batch);
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		// After removal the effect is null, so any further act call does nothing.
		if (effect==null) return;
		effect.update(delta);
		if (effect.isComplete()) remove();
	}
	
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		if (stage!=null) effect.start();
	}
	
	@Override
	public boolean remove() {
		if (effect!=null){
			effect.dispose();
			effect = null;
		}
		return super.remove();
	}
	
	public ParticleEffect getEffect() {
		return effect;
	}
	
}
