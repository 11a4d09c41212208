/*
 * Counts down on the wall clock as a scene2d group that ignores touches. Start and end are
 * millisecond timestamps, and pause() freezes the elapsed time. resume(true) shifts both
 * timestamps by the paused gap, so the remaining time is kept.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public class AbstractCountdown extends Group {
	protected long start;
	protected long end;
	protected long duration;
	protected long pauseTime;
	
	public AbstractCountdown(long duration) {
		setTouchable(Touchable.disabled);
		
		this.duration=duration;
		start=System.currentTimeMillis();
		end=start+duration;
	}
	
	public void pause() {
		pauseTime=System.currentTimeMillis();
	}
	
	public void resume(boolean adjust) {
		if(adjust) {
			long gap=System.currentTimeMillis()-pauseTime;
			start+=gap;
			end+=gap;
		}
		pauseTime=0;
	}
	
	public void restart(long duration) {
		this.duration=duration;
		start=System.currentTimeMillis();
		end=start+duration;
		pauseTime=0;
	}
	
	public long getDuration() {
		return duration;
	}
	
	/**
	 * A pauseTime of 0 means running, e.g. paused 3000 ms after start, this keeps returning 3000
	 * until resume() clears pauseTime.
	 */
	public long getPassed() {
		return (pauseTime>0?pauseTime:System.currentTimeMillis())-start;
	}
}
