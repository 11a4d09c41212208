/*
 * Base for popup-style dialogs that build their content lazily. The first time setStage runs,
 * resize(true) clears the content and button tables, calls createUI, packs and centres the dialog,
 * while resize(false) only recentres it. createUI may therefore run more than once and must fill
 * the cleared tables from scratch.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisDialog;

public abstract class PopupDialog extends VisDialog implements AppResizeAware{

	private boolean uiCreated = false;

	public PopupDialog() {
		super("", "popup");
		App.getUI().applyDialog(this, true, true, false);
		this.getTitleTable().pad(0);
		this.getButtonsTable().pad(0);
		Table contentTable = this.getContentTable();
		contentTable.pad(0f);
		contentTable.defaults().space(0f);
	}

	protected abstract void createUI(Table table);

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		if (!uiCreated) {
			this.resize(true);
			uiCreated = true;
		}
	}

	@Override
	public void resize(boolean syncTextFields) {
		if (!syncTextFields) {
			this.centerWindow();
			return;
		}
		Table contentTable = this.getContentTable();
		contentTable.clearChildren();
		this.getButtonsTable().clearChildren();
		this.createUI(contentTable);
		this.pack();
		this.centerWindow();
	}
}
