/*
 * Builds the recharge form for one cryptocurrency code. Construction sends a RECHARGE_CRYPTO
 * request of kind 3 and reads back rate figures, an instruction text and the player's registered
 * sender wallet, then lays out the form. A player who is not verified sees only a verify prompt.
 * The Continue button sends a kind 1 request, whose reply carries a QR image and the game wallet
 * address, and showGuideForm swaps the content cell from the input form to a guide built around
 * that image. The panel owns the texture made from the image and frees it when it is replaced or
 * when the panel leaves the stage.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangeWalletCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.io.IOException;

public class RechargeCryptoPanel extends VisTable {

	/**
	 * Written into both request payloads and also built into every localized key by getString.
	 */
	private final String cryptoCode;

	private double receivedPct;
	private double convertedToUsd;
	private String walletAddress;
	public VisTextField senderField;
	/**
	 * Holds at most one texture at a time, which is disposed before a replacement is made and
	 * again when the panel is detached.
	 */
	private Texture gameWalletTexture;

	private VisTable mainInputTable;
	/**
	 * Holds the current content; showGuideForm replaces its actor, so layoutUI must have assigned
	 * it before any Continue press.
	 */
	private Cell contentCell;

	public RechargeCryptoPanel(String cryptoCode) {
		this.cryptoCode = cryptoCode;
		init();
	}

	public void init() {
		OutboundMessage req = new OutboundMessage("RECHARGE_CRYPTO");
		try {
			req.writeByte((byte) 3);
			req.writeAscii(cryptoCode);
		} catch (Exception e) {
			App.handleException(e);
		}

		App.send(req, new ResponseProcessor() {

			@Override
			public void process(InboundMessage response) throws Exception {
				// Both figures arrive as longs scaled by 1000; for example 12500 becomes 12.5 and
				// 250 becomes 0.25.
				receivedPct = response.readLong() / 1000.0;
				convertedToUsd = response.readLong() / 1000.0;
				String instruction = response.readString();

				// A null or empty address sends layoutUI into the no-sender-wallet branch, which
				// hides the rate, the instruction and the Continue button.
				walletAddress = response.readAscii();

				layoutUI(instruction);
			}

		}, true, true);
	}

	public void layoutUI(String instruction) {
		// Returns right after the verify button, so mainInputTable and contentCell stay unset for
		// unverified players.
		if (!App.getCPlayer().isVerified()) {
			add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();

			add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback()))
					.size(560, 60).padTop(16);
			return;
		}

		mainInputTable = new VisTable();
		mainInputTable.defaults().space(12);

		// change wallet form
		if (walletAddress != null && !walletAddress.isEmpty()) {
			// Keys resolve through getString, so every crypto code needs its own RECHARGE_<code>.*
			// text entries.
			String guide = getString("SENDER_ADDRESS_GUIDE");
			VisLabel guideLb = new VisLabel(guide, "m-medium");
			guideLb.setAlignment(Align.center);

			senderField = new VisTextField(walletAddress);
			// Shown read-only; the address can only be replaced through the change-wallet button
			// below.
			senderField.setReadOnly(true);

			Table tbl = new Table();
			tbl.defaults().space(12);
			tbl.add(guideLb);
			tbl.add(senderField).width(680);

			mainInputTable.add(tbl).row();

			tbl = new Table();
			tbl.defaults().space(12);
			tbl.add(App.createTextButton(getString("CHANGE_WALLET"), "btn_blue", new ChangeWalletCallback(this, true)));
			tbl.add(App.createTextButton(getString("COPY_WALLET"), "btn_blue", new Callback() {
				@Override
				public void call() {
					Gdx.app.getClipboard().setContents(walletAddress);
				}
			}));
			mainInputTable.add(tbl).row();
		} else {
			String guide = getString("SENDER_ADDRESS_EMPTY");
			VisLabel guideLb = new VisLabel(guide, "m-medium");
			guideLb.setAlignment(Align.center);
			mainInputTable.add(guideLb).width(880).row();

			mainInputTable.add(App.createTextButton(getString("CHANGE_WALLET"), "btn_blue", new ChangeWalletCallback(this, true)))
					.width(400).row();
		}

		// Only a registered sender wallet leads to the transfer step, because the guide form shows
		// it as the FROM address.
		if (walletAddress != null && !walletAddress.isEmpty()) {

			String exchangeRateStr = getString("EXCHANGE_RATE_CAPTION");
			// Fills three placeholders in turn, formatting the percentage with one fraction place
			// and the USD figure with up to four.
			exchangeRateStr = StringUtil.replaceAll(exchangeRateStr, "$received_pct$", StringUtil.format(receivedPct, "#,###.#"));
			exchangeRateStr = StringUtil.replaceAll(exchangeRateStr, "$converted_to_usd$", StringUtil.format(convertedToUsd, "#,###.####"));
			exchangeRateStr = StringUtil.replaceAll(exchangeRateStr, "$crypto_code$", cryptoCode);
			VisLabel exchangeRateLb = new VisLabel(exchangeRateStr, "m-medium", Color.YELLOW);
			exchangeRateLb.setAlignment(Align.center);

			mainInputTable.add(exchangeRateLb).width(880).row();

			// instruction
			VisLabel lbInstruction = new VisLabel(instruction, "m-small");
			lbInstruction.setWrap(true);
			mainInputTable.add(lbInstruction).width(880).row();

			String caption = getString("CONTINUE");
			TextButton btnNext = App.createTextButton(caption, "btn_blue", new Callback() {
				@Override
				public void call() throws Exception {
					initTrans();
				}
			});
			mainInputTable.add(btnNext).size(180, 60);
		}

		// add returns the cell, which is kept so the content can be swapped later without
		// rebuilding the panel.
		contentCell = add(mainInputTable);
	}

	private void showMainInputForm() {
		contentCell.setActor(mainInputTable);
	}

	private void showGuideForm(byte[] img, String gameWalletAddress) {
		// Frees the previous texture so that repeated Continue presses do not pile up GPU
		// textures.
		if(gameWalletTexture != null) {
			gameWalletTexture.dispose();
			gameWalletTexture = null;
		}

		// Decodes the encoded image bytes from the reply into pixels; the pixmap is only needed
		// until the texture is created.
		Pixmap pm = new Pixmap(img, 0, img.length);
		gameWalletTexture = new Texture(pm);
		gameWalletTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();

		Table tblInput = new VisTable();
		tblInput.defaults().space(12);
		addLabel(tblInput, getString("GUIDE")).row();
		// The [YELLOW]...[] parts are libGDX color markup and take effect only when markup is
		// enabled on the label's font.
		addLabel(tblInput, getString("FROM") + ": [YELLOW]" + walletAddress + "[]").left().row();
		addLabel(tblInput, getString("TO") + ": [YELLOW]" + gameWalletAddress + "[]").left().row();

		Table tbl = new VisTable();
		tbl.add(tblInput).width(600).top();
		tbl.add(new VisImage(gameWalletTexture)).size(360).row();

		// The button is appended to tblInput after the address rows, so the order reads guide,
		// from, to, copy, then rate.
		tblInput.add(App.createTextButton(getString("COPY"), "btn_blue", new Callback() {
			@Override
			public void call() {
				Gdx.app.getClipboard().setContents(gameWalletAddress);
				App.alert(getString("COPIED"), 0);
			}
		})).size(320, 60).row();

		addLabel(tblInput, StringUtil.replaceAll(getString("EXCHANGE_RATE"), "$rate$", StringUtil.format(receivedPct, "#,###.#"))).left().row();

		contentCell.setActor(tbl);
	}

	private void initTrans() throws IOException {
		OutboundMessage req = new OutboundMessage("RECHARGE_CRYPTO");
		// The payload is kind 1, then the star currency byte, then the crypto code.
		req.writeByte((byte) 1); // type
		req.writeByte((byte) App.CURRENCY_STAR);
		req.writeAscii(cryptoCode);
		App.send(req, new ResponseHandler() {

			@Override
			public boolean handle(InboundMessage response, boolean success)  {
				// On failure the input form stays in place; the returned flag passes the server's
				// result back to the handler contract.
				if (success) {
					try {
						byte[] qrImg = response.readBytes();
						String gameWallet = response.readAscii();

						showGuideForm(qrImg, gameWallet);
					} catch (Exception e) {
						App.handleException(e);
					}
				}
				return success;
			}
		}, true, true);

	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);

		// The stage becomes null when the panel is removed, which is the point where the GPU
		// texture is released.
		if(stage == null && gameWalletTexture != null) {
			gameWalletTexture.dispose();
			gameWalletTexture = null;
		}
	}

	private Cell addInputControl(Table tbl, String code, Actor fld) {
		String caption = getString(code);
		// Uses the localized caption as placeholder text for text fields only; other actors just
		// get the height and growth settings.
		if (fld instanceof VisTextField) {
			((VisTextField) fld).setMessageText(caption);
		}
		return tbl.add(fld).height(60).growX();
	}

	private Cell addLabel(Table tbl, String text) {
		VisLabel lb = new VisLabel(text, "m-medium");
		lb.setWrap(true);
		return tbl.add(lb).growX();
	}

	private String getString(String key) {
		// Namespaces keys by crypto code; for example code ABC and key GUIDE look up
		// RECHARGE_ABC.GUIDE.
		return App.getString("RECHARGE_" + cryptoCode + "." + key);
	}
}
