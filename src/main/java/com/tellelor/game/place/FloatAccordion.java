/*
 * Draggable floating round button that opens and closes an animated content group supplied by
 * subclasses. The button's position is stored in Preferences named by key and restored when the
 * button is created. A click toggles state unless the button was dragged; after a drag, the new
 * position is saved instead. The static show, hide and hideAll methods keep at most one instance
 * per subclass in instanceByClass and attach it to the stage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;

import java.util.HashMap;
import java.util.Map;

public abstract class FloatAccordion extends Group {
	public static final int STATE_CLOSE = 0, STATE_OPEN = 1;
	/**
	 * At most one live instance per subclass; hide leaves a null entry behind, which still counts
	 * in size().
	 */
	public static final Map<Class, FloatAccordion> instanceByClass = new HashMap<>();

	protected String key;
	protected VisImageButton stateButton;

	protected int state = STATE_CLOSE;

	protected Group content;
	private float lastX, lastY;
	private long touchStartTime;

	public FloatAccordion(String key) {
		this.key = key;

		Preferences pref = getPreferences();
		int px, py;
		try {
			// Default position sits 160 px in from the top-right corner and moves 128 px left for
			// each class entry already in the map, for example x = 1280 - 160 - 128 = 992 with one
			// entry on a 1280 px client.
			px = pref.getInteger("x", App.clientWidth - 160 - instanceByClass.size() * 128);
			py = pref.getInteger("y", App.clientHeight - 160);

			// Clamps a saved position into the screen in case the resolution has shrunk since it
			// was stored.
			px = Math.min(Math.max(px, 0), App.clientWidth);
			py = Math.min(Math.max(py, 0), App.clientHeight);
		} catch (Exception e) {
			px = App.clientWidth - 160 - instanceByClass.size() * 128;
			py = App.clientHeight - 160;
		}
		setPosition(px, py);

		VisImage spinImage = new VisImage("spin_light");
		spinImage.setTouchable(Touchable.disabled);
		spinImage.setPosition(0, 0, Align.center);
		spinImage.setOrigin(Align.center);
		spinImage.addAction(
				Actions.repeat(-1, Actions.sequence(Actions.rotateTo(0), Actions.rotateTo(-360, 3.5f))));

		Drawable iconDrawable = App.getDrawable("ic_" + key);
		stateButton = new VisImageButton(iconDrawable) {
			@Override
			public Actor hit(float x, float y, boolean touchable) {
				// Only accept touches inside the circular button area
				float r = getWidth() / 2;
				float dx = x - getWidth() / 2, dy = y - getHeight() / 2;
				// Touches outside the inscribed circle, such as in the corners of the square
				// bounds, fall through to actors behind.
				if (Math.sqrt(dx * dx + dy * dy) > r)
					return null;
				return super.hit(x, y, touchable);
			}
		};
		App.applyDragHandler(stateButton, this, new Runnable() {
			@Override
			public void run() {
				// Records where and when the drag began, so the click callback can tell a tap from
				// a drag.
				touchStartTime = System.currentTimeMillis();
				lastX = getX();
				lastY = getY();
				toFront();
			}
		}, null);

		App.addClickCallback(stateButton, new Callback() {
			@Override
			public void call() {
				// Counts as a tap if the button did not move or the touch lasted under 200 ms;
				// otherwise it was a drag, and the new position is saved.
				if ((getX() == lastX && getY() == lastY)
						|| (System.currentTimeMillis() - touchStartTime) < 200) {
					state = state == STATE_CLOSE ? STATE_OPEN : STATE_CLOSE;
					updateState();
				} else {
					Preferences pref = getPreferences();
					pref.putInteger("x", (int) getX());
					pref.putInteger("y", (int) getY());
					pref.flush();
				}
			}
		});

		stateButton.setSize(iconDrawable.getMinWidth(), iconDrawable.getMinHeight());
		stateButton.setOrigin(Align.center);
		stateButton.setPosition(0, 0, Align.center);
		stateButton.addActor(spinImage);
		spinImage.setPosition(stateButton.getWidth() / 2, stateButton.getHeight() / 2, Align.center);

		addActor(stateButton);

		// Runs inside the superclass constructor, so fields declared in a subclass are not yet
		// initialised when createContent is called.
		content = createContent();
	}

	public void updateState() {
		// Cancels any running open or close animation so the new one starts from the current scale
		// and rotation.
		content.clearActions();
		if (state == STATE_OPEN) {
			// Inserting at index 0 draws the content behind the state button.
			addActorAt(0, content);
			content.addAction(Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.rotateTo(0, 0.5f)));
		} else if (state == STATE_CLOSE) {
			// The content is removed from the group only after it has shrunk to zero, so closing
			// stays animated.
			content.addAction(Actions.sequence(
					Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.rotateTo(360, 0.5f)),
					Actions.removeActor()));
		}
	}

	public abstract Group createContent();

	public Preferences getPreferences() {
		return Gdx.app.getPreferences(key);
	}

	public static <T extends FloatAccordion> T getInstance(Class<T> cls) {
		return (T) instanceByClass.get(cls);
	}

	public static <T extends FloatAccordion> void setInstance(Class<T> cls, T instance) {
		instanceByClass.put(cls, instance);
	}

	public static <T extends FloatAccordion> void show(Class<T> cls) throws Exception {
		if (getInstance(cls) == null) {
			// Creates the instance through newInstance, so the subclass needs an accessible
			// no-argument constructor.
			setInstance(cls, cls.newInstance());
		}
		App.getStage().addActor(getInstance(cls));
	}

	public static void hide(Class cls) {
		if (FloatAccordion.getInstance(cls) != null) {
			FloatAccordion.getInstance(cls).remove();
			// Clearing the entry makes the next show build a fresh instance that rereads its saved
			// position.
			setInstance(cls, null);
		}
	}

	public static void hideAll() {
		for (FloatAccordion instance : instanceByClass.values()) {
			if (instance != null) {
				instance.remove();
			}
		}
		instanceByClass.clear();
	}
}
