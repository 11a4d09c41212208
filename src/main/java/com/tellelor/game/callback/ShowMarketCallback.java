/*
 * Opens a tabbed market dialog sized 1072 by 560 that shows a MarketTabbedPanel for the chosen
 * tab. argument is read only when the dialog builds its UI, so setArgument must be called before
 * call to take effect. The back button is shown unless the two-argument constructor turns it off.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.place.MarketTabbedPanel;
import com.tellelor.game.ui.TabbedDialog;

public class ShowMarketCallback implements Callback {
    private String argument;
    private boolean showBackButton = true;
	private final String tabName;

	public ShowMarketCallback(String tabName) {
		this.tabName = tabName;
	}

	public ShowMarketCallback(String tabName, boolean showBackButton) {
		this.tabName = tabName;
		this.showBackButton = showBackButton;
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new TabbedDialog() {
			@Override
			protected boolean isShowBackButton() {
				return showBackButton;
			}

			@Override
			protected void createUI(Table tablePanel) {
				super.createUI(tablePanel);

				contentCell.size(1072, 560);
				showPanel(new MarketTabbedPanel(tabName, argument));
			}
		});
	}

	public String getArgument() {
		return argument;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}
}
