/*
 * Base for dialogs whose content is built lazily. The first time the dialog is attached to a
 * stage, resize(true) clears the content and button tables, calls the subclass's createUI, packs
 * and centres; later resizes only recentre. addButton uses each button's label key as its result
 * object, and result looks a Callback up by that key, passing exceptions to App.handleException.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.HashMap;
import java.util.Map;

public abstract class AppDialog extends VisDialog implements AppResizeAware {
	/**
	 * Set once, so createUI runs only on the first attach, even if the dialog is later removed and
	 * shown again.
	 */
	private boolean uiCreated = false;
	protected final Map<Object, Callback> callbackMap = new HashMap<>();
	
	public AppDialog(String title, Window.WindowStyle windowStyle) {
		super(title, windowStyle);
	}

	public AppDialog(String title, String styleName) {
		super(title, styleName);
	}
	
	public AppDialog(String title, boolean allowResize, boolean allowDrag, boolean closeButton) {
		super(title);
		App.getUI().applyDialog(this, allowResize, allowDrag, closeButton);
		getTitleLabel().setColor(new Color(0xE7BB41ff));
	}
	
	public AppDialog(String title, boolean closeButton) {
		// Resizing is off, closeButton is passed on as allowDrag, and the close button is always
		// requested.
		this(title, false, closeButton, true);			
	}
	
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		if (!uiCreated) { 
			resize(true);
			uiCreated = true;
		}
	}
	
	@Override
	public void resize(boolean firstTime) {
		if (!firstTime)
			centerWindow();
		else {
			Table table = getContentTable();
			table.clearChildren();			
			getButtonsTable().clearChildren();
			createUI(table);
			pack();
			centerWindow();
		}
	}
	
	public VisTextButton addButton(String label, int type, Callback callback) {
		return addButton(label, type, 172, callback);
	}
	
	/**
	 * Types 1 to 4 choose green, blue, purple and big yellow styles; any other value gives red.
	 * Each button is width by 60, with a default width of 172.
	 */
	public VisTextButton addButton(String label, int type, int width, Callback callback) {
		String style;
		switch (type) {
		case 1:
			style = "btn_green"; break;
		case 2:
			style = "btn_blue"; break;
		case 3:
			style = "btn_purple"; break;
		case 4:
			style = "btn_yellow_big"; break;
		default: 
			style = "btn_red"; break;
		}
		VisTextButton btn = new VisTextButton(App.getString(label).toUpperCase(), style);
		getButtonsTable().add(btn).size(width, 60);
		// The untranslated key, not the displayed text, is the result object, so it matches the
		// key stored in callbackMap; a null callback leaves result with nothing to run.
		setObject(btn, label);
		if (callback != null)
			callbackMap.put(label, callback);
		return btn;
	}
	
	@Override
	protected void result(Object object) {
		Callback callback = callbackMap.get(object);
		if (callback != null)
			try {
				callback.call();
			} catch (Exception e) {			
				App.handleException(e);
			}		
	}
	
	protected abstract void createUI(Table table);
	
}
