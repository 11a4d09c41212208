/*
 * Shows a game picker with a background, a title logo and a centred row of three buttons for
 * stakes of 100, 1000 and 10000, each wired to a ShowExploringEgyptDialogCallback for its stake.
 * Every button carries an animated pot label named after its stake, which retrievePotAmount finds
 * by name and updates from the server's pot list. A forever action polls the pots every 10 seconds
 * while the dialog and all its ancestors are visible. The background texture is disposed when the
 * dialog leaves its stage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ShowExploringEgyptDialogCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

public class SlotGameSelectionDialog extends ExclusiveDialog {
	private long lastRetrievePotAmountTime;
	private Texture bgTexture;
	private VisImage logo;
	private HorizontalGroup gameList;

	public SlotGameSelectionDialog() {
		bgTexture = App.loadInternalTexture("bg_exploring_egypt_screen.jpg");
		setBackground(bgTexture);

		logo = new VisImage("exploring_egypt_title");
		addActor(logo);

		gameList = new HorizontalGroup().align(Align.center).space(80);

		addGameButton(100);
		addGameButton(1000);
		addGameButton(10000);

		addActor(gameList);

		// The run step fires at once, then the delay spaces later runs 10 seconds apart.
		addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastRetrievePotAmountTime < 5000) {
					return;
				}

				// skip polling while this dialog or any ancestor is hidden
				Group parent = SlotGameSelectionDialog.this;
				while (parent != null) {
					if (!parent.isVisible()) {
						return;
					}
					parent = parent.getParent();
				}

				try {
					// Polled values jump straight to the new pot instead of counting up.
					retrievePotAmount(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}), Actions.delay(10f))));
	}

	@Override
	protected void layoutUI(boolean isOpen) throws Exception {
		// Both are placed by their centres, the logo 50 below App.clientHeight.
		gameList.setPosition(App.clientHW, App.clientHH - 40, Align.center);
		logo.setPosition(App.clientHW, App.clientHeight - 50, Align.center);
	}

	/**
	 * The stake picks the image names and the label name: 1000 uses ic_exploring_egypt_1000 and
	 * ic_exploring_egypt_1000_text and names the pot label exploring_egypt_1000.
	 */
	public void addGameButton(final int value) {
		String bgStyle = "ic_exploring_egypt_" + value;
		VisImageButton button = App.createImageButton(bgStyle,
				new ShowExploringEgyptDialogCallback(value));
		float cx = button.getWidth() / 2;

		VisImage streak = new VisImage("black_streaks");
		streak.setPosition(button.getWidth() / 2, 40, Align.center);
		button.addActor(streak);

		VisImage potIcon = new VisImage("treasure_chest");
		AnimatedNumberLabel potLabel = new AnimatedNumberLabel(0L, "b-medium");
		potLabel.setWidth(100);
		potLabel.setAlignment(Align.center);
		potLabel.setColor(new Color(0xeaaf00ff));
		potLabel.setName("exploring_egypt_" + value);

		// Icon and label sit as a pair around cx, 8 apart: with the 100-wide label the icon's
		// centre is 54 left of cx, and the label's centre is half the icon width plus 4 right of
		// it.
		potIcon.setPosition(cx - potLabel.getWidth() / 2 - 4, 80, Align.center);
		potLabel.setPosition(cx + potIcon.getWidth() / 2 + 4, 80, Align.center);

		button.addActor(potIcon);
		button.addActor(potLabel);

		VisImage text = new VisImage(bgStyle + "_text");
		text.setPosition(cx, 40, Align.center);
		button.addActor(text);

		VisLabel label = new VisLabel(StringUtil.formatMoney(value), "b-large");
		label.setColor(new Color(0xffcc33ff));
		VisImage coin = new VisImage("ic_star");
		coin.setSize(40, 40);

		coin.setPosition(cx + label.getWidth() / 2 + 4, -2, Align.center);
		label.setPosition(cx - coin.getWidth() / 2 - 4, 0, Align.center);
		button.addActor(label);
		button.addActor(coin);

		gameList.addActor(button);
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);

		// Disposes the background loaded in the constructor once the dialog is taken off its
		// stage.
		if (stage == null) {
			bgTexture.dispose();
		}
	}

	/**
	 * The reply is a count byte followed by (int stake, long pot) pairs; pairs with no matching
	 * label are skipped. Exceptions thrown while sending go to App.handleException rather than to
	 * the caller.
	 */
	private synchronized void retrievePotAmount(final boolean animate) {
		try {
			OutboundMessage om = new OutboundMessage(
					"EXPLORING_EGYPT.GET_AVAILABLE_POT");
			om.writeByte((byte) App.CURRENCY_STAR);

			App.send(om, new ResponseProcessor() {
				@Override
				public void process(InboundMessage msg) throws Exception {
					byte count = msg.readByte();
					for (int i = 0; i < count; i++) {
						int value = msg.readInt();
						long pot = msg.readLong();
						AnimatedNumberLabel potLabel = (AnimatedNumberLabel) findActor("exploring_egypt_"
								+ value);
						if (potLabel != null) {
							potLabel.setValue(pot);
							if (!animate) {
								potLabel.finishAnimation();
							}
						}
					}
				}
			}, false, false);
		} catch (Exception e) {
			App.handleException(e);
		}
	}

	@Override
	protected String getHeaderButtonBg() {
		return "btn_circle_yellowish";
	}

	@Override
	protected int getHeaderButtonFgColor() {
		return 0xffffebff;
	}
}
