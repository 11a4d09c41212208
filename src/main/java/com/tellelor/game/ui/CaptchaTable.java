/*
 * A form row with an answer field, a captcha image and a refresh button. Attaching it to a stage
 * requests an image of the configured size over a WebSocket. The reply's image bytes become a
 * texture replacing the white placeholder, and its client id is kept for callers alongside
 * getText. Detaching disposes the texture and calls closeWebSocket. openWebSocket, getWebSocket
 * and closeWebSocket are public hooks: the base uses the shared App.instance.ws and its close does
 * nothing.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.network.WebSocketClient;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class CaptchaTable extends VisTable {
	/**
	 * Owned by this table; disposed when a new image arrives or when the table leaves the stage.
	 */
	private Texture captchaTexture;
	private VisImage captchaImage = new VisImage(App.getDrawable("white"));
	private VisValidatableTextField captchaField = new VisValidatableTextField("");
	private int imageWidth, imageHeight;
	/**
	 * Id received with the latest image; zero until the first reply.
	 */
	private long clientId;
	
	public CaptchaTable(FormValidator validator, int imageWidth, int imageHeight, int inputHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		captchaField.setMessageText(App.getString("CAPTCHA"));
		// The form stays invalid while the answer field is empty.
		validator.notEmpty(captchaField, App.getString("REQUIRED"));
		final VisImage refreshBtn = new VisImage("reload_blue");
		App.addClickCallback(refreshBtn, new Callback() {
			@Override
			public void call() {
				updateCaptcha();
			}			
		});		
		defaults().space(12);		
		add(captchaField).height(inputHeight).growX();
		add(captchaImage).width(imageWidth).height(imageHeight);		
		add(refreshBtn).size(refreshBtn.getPrefWidth(), refreshBtn.getPrefHeight());						
	}
	
	public CaptchaTable(FormValidator validator, int imageWidth, int imageHeight, int inputHeight, VisTextField.VisTextFieldStyle inputStyle) {
		this(validator, imageWidth, imageHeight, inputHeight);
		captchaField.setStyle(inputStyle);
	}
	
	public void updateCaptcha() {
		// Requests are skipped while detached; setStage issues one on attach.
		if (getStage() == null) return;
		
		try {
			// Clears the previous answer and shows the placeholder while the new image loads.
			captchaField.setText("");
			captchaImage.setDrawable(App.getDrawable("white"));
			openWebSocket(new ArgCallback<WebSocketClient>() {
				@Override
				public void call(WebSocketClient ws) throws Exception {
					OutboundMessage out = new OutboundMessage("GET_CAPTCHA_IMAGE");
					// The server receives the wanted pixel size as two ints, width then height.
					out.writeInt(imageWidth);
					out.writeInt(imageHeight);
					ws.send(out, new ResponseProcessor() {
						@Override
						public void process(InboundMessage in) throws Exception {																														
							// The reply is read in fixed order: image bytes first, then the client
							// id.
							byte[] data = in.readBytes();							
							clientId = in.readLong();
							if (captchaTexture != null)
								captchaTexture.dispose();
							Pixmap pm = new Pixmap(data, 0, data.length);
							// If the table left the stage while waiting, no texture is created;
							// the pixmap is disposed either way, since a Texture keeps its own
							// copy on the GPU.
							if (getStage() != null) {
								captchaTexture = new Texture(pm);
								captchaTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
								captchaImage.setDrawable(new TextureRegionDrawable(new TextureRegion(captchaTexture)));
							}
							pm.dispose();			
						}
					}, true, false);	
				}				
			});
		} catch (Exception e) {
			App.handleException(e);
		}					
	}
	
	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		if (stage == null) {
			if (captchaTexture != null)
				captchaTexture.dispose();
			closeWebSocket();
		}
		else {
			updateCaptcha();
		}
	}
	
	public String getText() {
		return captchaField.getText();
	}
	
	public void openWebSocket(ArgCallback<WebSocketClient> callback) throws Exception {
		// The callback runs synchronously with the connection returned by getWebSocket.
		callback.call(getWebSocket());
	}
	
	public WebSocketClient getWebSocket() {
		return App.instance.ws;
	}
	
	public void closeWebSocket() { }
	
	public long getClientId() {
		return clientId;
	}
}
