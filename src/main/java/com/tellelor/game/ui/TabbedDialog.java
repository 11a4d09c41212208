/*
 * Hosts a stack of TabbedPanels in one dialog: showPanel pushes a panel and shows it, and
 * hideCurrentPanel pops the top panel and shows the one beneath again. A back button in the title
 * bar appears while more than one panel is stacked and pops the stack when pressed. The panels
 * draw into two shared cells: the title cell for their tab row and a fixed content cell.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;

import java.util.LinkedList;

public abstract class TabbedDialog extends AppDialog {

    public final LinkedList<TabbedPanel> panels = new LinkedList<TabbedPanel>();
    public VisImageButton backButton = new VisImageButton("back-window");
    public Cell contentCell;
    public Cell tabContainerCell;

    public TabbedDialog() {
        super("", true, false, true);
        this.backButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                TabbedDialog.this.hideCurrentPanel();
            }
        });
        // Cancelling on touch-down stops the press from propagating to the title table and dialog
        // behind the button.
        this.backButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.cancel();
                return true;
            }
        });
        backButton.setSize(this.backButton.getStyle().imageUp.getMinWidth(), backButton.getStyle().imageUp.getMinHeight());
        backButton.setPosition(0, 46, Align.left);

        // The title label's cell is handed to the panels, so their tab row takes the place of the
        // title.
        this.tabContainerCell = this.getTitleTable().getCell(this.getTitleLabel());
    }

    @Override
    protected void createUI(Table contentTable) {
        this.getButtonsTable().pad(0);
        contentTable.pad(0);
        // A fixed 1080 by 480 content area, filled by whichever panel is on top.
        this.contentCell = contentTable.add().width(1080).height(480);
    }

    public void showPanel(TabbedPanel panel) {
        synchronized (this.panels) {
            this.panels.add(panel);
            panel.show(this);
            if (this.panels.size() > 1 && this.isShowBackButton()) {
                this.getTitleTable().addActor(this.backButton);
            }
            else {
                this.backButton.remove();
            }
        }
    }

    public void hideCurrentPanel() {
        synchronized (this.panels) {
            // The bottom panel is never popped, so the back button cannot empty the dialog.
            if (this.panels.size() <= 1)
                return;

            this.panels.removeLast();
            TabbedPanel panel = this.panels.getLast();
            panel.show(this);

            if (this.panels.size() > 1) {
                this.getTitleTable().addActor(this.backButton);
            }
            else {
                this.backButton.remove();
            }
        }
    }

    protected boolean isShowBackButton() {
        return true;
    }
}
