/*
 * A two-tab CHIP/STAR panel that maps tab names to currency codes for the subclass's
 * createTabPanel(int). The initially selected tab name comes from activeCurrency, and an unknown
 * currency passes null.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tellelor.game.App;

public abstract class CurrencyTabbedPanel extends TabbedPanel {
	private final String panelName;
	private final int activeCurrency;
	
	public CurrencyTabbedPanel(String panelName, int activeCurrency) {		
		super(panelName, activeCurrency == App.CURRENCY_STAR ? "STAR" : 
			(activeCurrency == App.CURRENCY_CHIP ? "CHIP" : null), "STAR");
		this.panelName = panelName;
		this.activeCurrency = activeCurrency;
	}
	
	@Override
	public String[] getTabNames() {
		return new String[] { "CHIP", "STAR" };
	}
	
	@Override
	public Actor createTabPanel(String tabName) {		
		// Any tab name other than "STAR" maps to the chip currency.
		return createTabPanel(tabName.equals("STAR") ? App.CURRENCY_STAR : App.CURRENCY_CHIP);
	}
	
	public abstract Actor createTabPanel(int currencyType);
}
