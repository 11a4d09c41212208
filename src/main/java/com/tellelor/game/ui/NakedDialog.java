/*
 * Base for dialogs kept as one registered instance per class in a static map: show(Class) brings
 * an existing one to the front or creates it by reflection and passes it to App.showDialog, and
 * leaving the stage unregisters it.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;

import java.util.HashMap;
import java.util.Map;

public abstract class NakedDialog extends Group implements AppResizeAware {
	
	public static Map<Class, NakedDialog> instanceByClass = new HashMap<Class, NakedDialog>();
	
	public NakedDialog() {
		super();
	}
	
	@Override
	public void resize(boolean init) {
		// Every resize re-centres the dialog on the client and rebuilds all its children through
		// layoutUI; exceptions go to App.handleException.
		setPosition(App.clientHW, App.clientHH, Align.center);
		clearChildren();
		try {
			layoutUI(init);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
	
	public void hide() {
		remove();
	}
	
	public void show(Stage stage) throws Exception {
		resize(true);
		stage.addActor(this);
	}
	
	protected abstract void layoutUI(boolean init) throws Exception;
	
	public static <T extends NakedDialog> T getInstance(Class<T> cls) {
		return (T) instanceByClass.get(cls);
	}
	
	public static <T extends NakedDialog> void setInstance(Class<T> cls, T instance) {
		if (instance != null) instanceByClass.put(cls, instance);
		else instanceByClass.remove(cls);
	}
	
	public static <T extends NakedDialog> void show(Class<T> cls) throws Exception {
		if (instanceByClass.get(cls) != null) {
			instanceByClass.get(cls).toFront();
		} else {
			// newInstance needs an accessible no-argument constructor; the instance is registered
			// before it is shown.
			instanceByClass.put(cls, cls.newInstance());
			App.showDialog(instanceByClass.get(cls));
		}
	}
	
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		if (stage == null) setInstance(getClass(), null);
	}
	
}
