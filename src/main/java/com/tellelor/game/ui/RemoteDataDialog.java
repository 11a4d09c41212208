/*
 * Shows a RemoteDataPanel at a fixed 1080 by 500 size and starts its data load each time createUI
 * runs, passing load errors to the app handler.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;

public class RemoteDataDialog extends AppDialog {

	private final RemoteDataPanel panel;

	public RemoteDataDialog(String title, RemoteDataPanel panel) {
		super(title, true);
		this.panel = panel;
	}

	@Override
	protected void createUI(Table content) {
		this.getButtonsTable().pad(0f);
		content.pad(0f);
		content.add(panel).width(1080f).height(500f);
		try {
			panel.loadData();
		} catch (Exception e) {
			App.handleException(e);
		}
	}

}
