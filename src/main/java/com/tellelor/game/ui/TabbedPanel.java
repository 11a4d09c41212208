/*
 * Shows a row of tab buttons above a content area and builds each tab's content on demand through
 * getTabNames and createTabPanel. The chosen tab is kept in app preferences under the panel name,
 * so it is selected again next time. Standalone, the panel uses its own two cells. Once shown in a
 * TabbedDialog, loadContent puts the tab row in the dialog's title cell and the content in the
 * dialog's content cell. A tab whose content is an exclusive TabbedPanel is pushed onto the
 * dialog's stack instead of replacing the content.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public abstract class TabbedPanel extends VisTable {
    private final String panelName;
    private final String defaultTabName;
    private String currentTabName;
    private Table tabContainer;
    private Button currentTab;
    private Actor currentTabPanel;

    private ButtonGroup<VisTextButton> tabGroup;
    private Cell tabContainerCell;
    private Cell contentCell;

    private TabbedDialog dialog;

    public TabbedPanel(String panelName, String tabName, String defaultTabName) {
        defaults().space(12);
        tabContainerCell = add();
        row();
        contentCell = add().grow();

        this.panelName = panelName;
        this.defaultTabName = defaultTabName;
        // Storing the given tab name makes it the selected tab when the tab row is first built.
        if (tabName != null && !tabName.isEmpty()) {
            App.savePref(panelName, "tabName", tabName);
        }
    }

    public Table getTabContainer() {
        // Built only once, and later calls return the same table; tabGroup is assigned only here.
        if (tabContainer != null) {
            return tabContainer;
        }
        tabGroup = new ButtonGroup<VisTextButton>();
        // tabContainer is assigned before buildTabContainer runs, so the getTabContainer calls
        // made inside it return this table instead of recursing.
        tabContainer = new Table();
        tabContainer.defaults().space(12);

        String selectedTabName = App.getPref(panelName, "tabName");
        if (selectedTabName == null || selectedTabName.isEmpty()) {
            selectedTabName = this.defaultTabName;
        }

        buildTabContainer(selectedTabName);

        return tabContainer;
    }

    protected void buildTabContainer(String selectedTabName) {
        getTabContainer().clearChildren();
        tabGroup.clear();

        String[] tabNames = this.getTabNames();
        for (String tabName : tabNames) {
            addTab(this.getTabContainer(), tabName);
        }

        // A saved name that matches no tab leaves ButtonGroup's default choice checked, which is
        // the first button added.
        for (VisTextButton button : tabGroup.getButtons()) {
            if (button.getName().equals(selectedTabName)) {
                button.setChecked(true);
                break;
            }
        }
    }

    private void addTab(Table parent, final String tabName) {
        final VisTextButton button;
        // Looks up a label specific to this panel first, then falls back to the shared label for
        // the tab name.
        String label = App.getString(this.panelName + "." + tabName);
        if (label == null || label.isEmpty()) {
            label = App.getString(tabName);
        }

        button = new VisTextButton(label, "btn_tab");
        // The name ties the button back to its tab: findActor in changeTab and
        // getChecked().getName() in loadContent both rely on it.
        button.setName(tabName);
        App.addClickCallback(button, new Callback() {
            @Override
            public void call() {
                button.setChecked(false);
                TabbedPanel.this.loadContent();
                App.savePref(TabbedPanel.this.panelName, "tabName", TabbedPanel.this.currentTabName);
            }
        });
        parent.add(button).size(172, 60);
        tabGroup.add(button);
    }

    public void changeTab(String tabName) {
        if (tabName == null || tabName.isEmpty()) {
            return;
        }

        // A name not among getTabNames() (a hidden tab) leaves the current tab.
        VisTextButton button = getTabContainer().findActor(tabName);
        if (button == null) {
            return;
        }
        button.setChecked(true);
        this.loadContent();
    }

    public void show(TabbedDialog dialog) {
        this.dialog = dialog;
        this.loadContent();
    }

    public void loadContent() {
        // The dialog's cells are used when a dialog is attached; show(null) switches back to this
        // panel's own cells.
        Cell tabContainerCell = this.dialog != null ? this.dialog.tabContainerCell : this.tabContainerCell;
        Cell contentCell = this.dialog != null ? this.dialog.contentCell : this.contentCell;
        tabContainerCell.setActor(this.getTabContainer());

        String tabName = tabGroup.getChecked().getName();
        // For the same tab as before, the cached content is put back without calling
        // createTabPanel again.
        if (currentTabName != null && currentTabName.equals(tabName)) {
            currentTab = tabGroup.getChecked();
            contentCell.setActor(currentTabPanel);
            return;
        }

        try {
            Actor panel = createTabPanel(tabName);
            if (this.dialog != null && panel instanceof TabbedPanel && ((TabbedPanel) panel).showExclusiveInTabbedDialog()) {
                this.dialog.showPanel((TabbedPanel) panel);
                // On a first load there is no current tab yet, so the first tab is adopted and its
                // content built. That content is ready when the stack returns to this panel.
                if (this.currentTab == null) {
                    this.currentTab = tabGroup.getButtons().first();
                    this.currentTabName = this.currentTab.getName();
                    this.currentTabPanel = createTabPanel(this.currentTabName);
                }
            }
            else {
                contentCell.setActor(panel);
                this.currentTabName = tabName;
                this.currentTab = tabGroup.getChecked();
                this.currentTabPanel = panel;

                if (panel instanceof TabbedPanel) {
                    ((TabbedPanel) panel).show(null);
                }
            }
            // Re-checks the tab whose content is actually shown, so after an exclusive panel opens
            // the tab row still marks the previous tab.
            this.currentTab.setChecked(true);
        }
        catch (Exception e) {
            App.handleException(e);
        }
    }

    public String getCurrentTabName() {
        return this.currentTabName;
    }

    public boolean showExclusiveInTabbedDialog() {
        return false;
    }

    public abstract String[] getTabNames();

    public abstract Actor createTabPanel(String tabName) throws Exception;
}
