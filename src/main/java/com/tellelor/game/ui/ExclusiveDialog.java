/*
 * Full-screen panel that slides in from the right and, once in place, hides the stage root's other
 * visible actors, leaving FloatAccordion and NakedDialog instances in front. hide() restores those
 * actors and slides the panel out. Subclasses build their content into root through layoutUI,
 * which runs again on every resize after root is cleared. An exit button calls hide, and a
 * settings button opens the menu.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.MenuCallback;
import com.tellelor.game.place.FloatAccordion;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class ExclusiveDialog extends Group implements AppResizeAware {

	protected VisTable root = new VisTable();
	protected Button exitButton;
	protected Button menuButton;
	private Image bgImage;
	/**
	 * Actors hidden by the last show that must be made visible again; null when nothing is hidden.
	 */
	private LinkedList<Actor> removedActors;

	public ExclusiveDialog() {
		exitButton = App.createImageButton("ic_exit", getHeaderButtonFgColor(), getHeaderButtonBg(), new Callback() {
			@Override
			public void call() {
				hide();
			}
		});
		exitButton.setSize(64, 64);
		menuButton = App.createImageButton("ic_setting", getHeaderButtonFgColor(), getHeaderButtonBg(),
				new MenuCallback());
		menuButton.setSize(64, 64);
		addActor(root);
		addActor(exitButton);
		addActor(menuButton);
	}

	@Override
	public void resize(boolean landscapeMode) {
		setSize(App.clientWidth, App.clientHeight);
		setPosition(App.clientHW, App.clientHH, Align.center);
		if (landscapeMode) {
			if (bgImage == null) {
				bgImage = new Image(App.instance.bgTexture);
				bgImage.setOrigin(Align.center);
			}
			// Index 0 keeps the background behind root and the header buttons.
			addActorAt(0, bgImage);
		}
		bgImage.setRotation(App.landscapeMode ? 0 : 90);
		bgImage.setPosition(App.clientHW, App.clientHH, Align.center);
		exitButton.setPosition(52, App.clientHeight - 44, Align.center);
		menuButton.setPosition(App.clientWidth - 52, App.clientHeight - 44,
				Align.center);
		root.clearChildren();
		// A failing layout is reported rather than thrown, so root is still packed and centred.
		try {
			layoutUI(landscapeMode);
		} catch (Exception e) {
			App.handleException(e);
		}
		packUI();
		root.setPosition(App.clientHW, App.clientHH, Align.center);
	}

	protected void setBackground(Texture bgTexture) {
		bgImage = new Image(bgTexture);
		bgImage.setOrigin(Align.center);
		addActorAt(0, bgImage);
		bgImage.setPosition(App.clientHW, App.clientHH, Align.center);
	}

	protected void packUI() {
		root.pack();
	}

	public void hide() {
		// Hidden actors are restored before the slide, so the screen underneath is back by the
		// time the panel leaves.
		if (removedActors != null) {
			for (Actor actor : removedActors) {
				actor.setVisible(true);
			}
			removedActors = null;
		}
		this.addAction(Actions.sequence(Actions.moveTo(App.clientWidth, 0, 0.5f, Interpolation.sineIn),
				Actions.removeActor()));
	}

	public void show(Stage stage) throws Exception {
		// A second show without a hide in between first restores what the earlier show hid.
		if (removedActors != null) {
			for (Actor actor : removedActors) {
				actor.setVisible(true);
			}
		}
		removedActors = new LinkedList<Actor>();
		for (Actor actor : stage.getRoot().getChildren()) {
			if (actor.isVisible()) {
				if (FloatAccordion.instanceByClass.containsValue(actor)
						|| NakedDialog.instanceByClass.containsValue(actor)) {
					continue;
				}
				removedActors.add(actor);
			}
		}
		resize(true);
		stage.addActor(this);
		for (FloatAccordion floatAccordion : FloatAccordion.instanceByClass.values()) {
			floatAccordion.toFront();
		}
		// Iterates a copy of the values, so changes to the map during toFront cannot disturb the
		// loop.
		for (NakedDialog dialog : new ArrayList<NakedDialog>(NakedDialog.instanceByClass.values())) {
			dialog.toFront();
		}
		// The progress bar is shown during the slide and hidden in its final step.
		App.getUI().showProgressBar(0f);
		this.addAction(Actions.sequence(
				Actions.sequence(Actions.moveTo(App.clientWidth, 0), Actions.moveTo(0, 0, 0.5f, Interpolation.sineIn),
						Actions.run(new Runnable() {
					@Override
					public void run() {
						// Other actors are hidden only after the slide ends, so they stay visible
						// behind the panel while it moves.
						if (removedActors != null) {
							for (Actor actor : removedActors) {
								actor.setVisible(false);
							}
						}
						App.getUI().hideProgressBar();
					}
				}))));
	}

	protected abstract void layoutUI(boolean landscapeMode) throws Exception;

	protected String getHeaderButtonBg() {
		return "btn_circle_glass";
	}

	protected int getHeaderButtonFgColor() {
		return 0xffffffff;
	}

}
