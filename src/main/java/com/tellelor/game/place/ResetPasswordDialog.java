/*
 * Carries out the OTP step of a password reset. The dialog asks for the code and then opens its
 * own WebSocket to the server URL. Once connected, it sends RESET_PASSWORD of kind 2 with the
 * nickname and the code, closing the socket as soon as any reply arrives. On success it shows the
 * new password from the reply in an alert and hides itself.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class ResetPasswordDialog extends AppDialog implements Callback {

	private String note;

	private VisValidatableTextField otpField;
	private FormValidator otpValidator;

	/**
	 * A dedicated connection, separate from the main one; at most one is open at a time.
	 */
	private WebSocketClient ws;

	private String nickName;
	private String phone;

	public ResetPasswordDialog(String nickName, String phone) {
		super(App.getString("RESET_PASSWORD"), false);
		this.ws = null;
		this.otpField = new VisValidatableTextField("");
		this.otpValidator = new FormValidator(null);

		this.nickName = nickName;
		this.phone = phone;

		// OTP
		otpField.setMessageText(App.getString("RESET_PASSWORD.OTP"));
		otpValidator.notEmpty(otpField, App.getString("REQUIRED"));
	}

	@Override
	protected void createUI(Table mainTable) {
		// Clears the table first so that a rebuild does not duplicate the rows.
		mainTable.clearChildren();

		mainTable.add(new VisLabel(App.getString("OTP"), "input")).left().row();
		mainTable.add(otpField).width(480).height(60).fillX().growX().row();

		note = App.getString("OTP_NOTE");
		// The note shows the player's phone number in place of $cplayerPhone$.
		note = StringUtil.replaceAll(note, "$cplayerPhone$", phone);
		VisLabel lb = new VisLabel(note, "m-medium");
		lb.setWrap(true);
		mainTable.add(lb).growX().row();

		addButton("EXECUTE", 1, this);
		addButton("CANCEL", 0, new Callback() {
			@Override
			public void call() throws Exception {
				ResetPasswordDialog.this.hide();
			}
		});
	}

	@Override
	public void call() throws Exception {
		// cancel() runs before validation, so it also happens when the OTP field is empty and the
		// method returns.
		cancel();

		otpValidator.validate();
		if (otpValidator.isFormInvalid()) {
			return;
		}

		try {
			ArgCallback<WebSocketClient> callback = new ArgCallback<WebSocketClient>() {
				@Override
				public void call(WebSocketClient ws) throws Exception {
					OutboundMessage req = new OutboundMessage("RESET_PASSWORD");
					req.writeByte((byte) 2);

					req.writeAscii(nickName);
					req.writeAscii(otpField.getText());

					// Sends through the field ws, which openWebSocket set to the same client it
					// passes into this callback.
					ResetPasswordDialog.this.ws.send(req, new ResponseHandler() {
						@Override
						public boolean handle(InboundMessage msg, boolean result) throws Exception {
							// Each attempt closes its socket, so the next press of EXECUTE opens a
							// fresh connection.
							ResetPasswordDialog.this.closeWebSocket();

							if (result) {
								String password = msg.readAscii();

								String message = StringUtil.replaceAll(App.getString("RESET_PASSWORD.COMPLETE"), "$password$", password);

								App.showDialog(new AppDialog(App.getString("ALERT"), true) {
									@Override
									protected void createUI(Table mainTable) {
										addButton("OK", 1, null);

										VisLabel content = new VisLabel(message, "m-medium");
										content.setWrap(true);
										mainTable.add(content).width(560);
									}
								});

								ResetPasswordDialog.this.hide();
							}
							return result;
						}
					}, true, true);
				}
			};

			// Only exceptions thrown while setting up the socket reach the CONNECT_FAIL alert
			// below.
			this.openWebSocket(callback);
		} catch (Exception e) {
			App.alert(App.getString("CONNECT_FAIL"), 0);
		}
	}

	public void openWebSocket(final ArgCallback<WebSocketClient> callback) throws Exception {
		// Closing any earlier socket first keeps repeated attempts from leaving old connections
		// open.
		closeWebSocket();

		ws = new WebSocketClient(App.instance.getServerURL(), new ArgCallback<WebSocketClient>() {
			@Override
			public void call(WebSocketClient arg) throws Exception {
				callback.call(ResetPasswordDialog.this.ws);
			}
		});
	}

	public void closeWebSocket() {
		if (ws != null) {
			// Pauses, closes and then clears the reference, so a second call does nothing.
			ws.pause();
			ws.close();
			ws = null;
		}
	}
}
