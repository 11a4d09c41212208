/*
 * A chat side panel: a scroll pane of message labels above a text field and send button, slid in
 * from the left over a full-screen background that hides the panel when clicked. changeChannel
 * subscribes on the server, and on reply selectChannel clears the list and loads history in pages
 * of 15. Older pages are prepended when the user drags the pane at its top. Submitting, by the
 * send button or by the field losing focus, goes through call(). Negative channel types only echo
 * locally, and types of 100 or more are registered with the WebSocket client while subscribed.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;

public class ChatBox extends Table implements AppResizeAware, Callback {
	public VerticalGroup contentTable = new VerticalGroup();
	public ScrollPane scrollPane = new ScrollPane(contentTable) {
		@Override
		public void act(float delta) {
			super.act(delta);
			// Scrolled to the top: fetch older messages
			if ((isPanning() || isDragging() || isFlinging()) && getScrollY() <= 0)				
				if (!fullyLoaded)
					try {
						loadMoreMessage((byte) 15);
					} catch (Exception e) {
						App.handleException(e);
					}					
		}
	};
	/**
	 * ChatBox itself is the button's Callback, so a click runs call().
	 */
	public VisImageButton sendButton = App.createImageButton("ic_send", this);
	public VisTextField textField;
	public VisImage bg;
	public byte currentChannelType;
	public Callback lineAddedCallback;
	private boolean fullyLoaded = false;
	/**
	 * Skip value of the last history page applied; -1 means none yet.
	 */
	private int loadedSkip = -1;
	private boolean channelSelected = false;
	
	/**
	 * Channel codes sent as the channel byte in CHAT.SUBS, CHAT.UNSUBS, CHAT.LOAD and CHAT.SEND.
	 */
	public static byte CHANNEL_GROUP = 0, CHANNEL_WORLD = 1, CHANNEL_ZONE = 2, CHANNEL_TABLE = 4;
	/**
	 * The list keeps at most this many lines. addLine drops the child at index 0 first, and
	 * loadMoreMessage stops asking for history once this many are shown.
	 */
	public static int MAX_LINE_COUNT = 128;
	public static final String emoticonSyntax = "emoticon#";		
	private static final String debugSyntax = "debug#";
	
	public ChatBox(byte channelType) throws Exception {		
		createUI();		
		changeChannel(channelType);
	}
	
	public void createUI() {
		final NinePatchDrawable rect = (NinePatchDrawable)App.getDrawable("rect");
		setBackground(rect.tint(new Color(0x022367f2)));
		pad(12);
		defaults().space(12);						
		contentTable.grow();
		add(scrollPane).pad(6, 6, 0, 6).grow().colspan(2).row();
		// A nearly transparent layer sized to the whole client area in resize; clicks on it
		// outside the panel hide the chat.
		bg = new VisImage(rect.tint(new Color(0, 0, 0, 0.001f)));		
		App.addClickCallback(bg, new Callback() {
			@Override
			public void call() {
				hide();
			}			
		});		
		textField = new VisTextField("", "chat_content") {		
			@Override
			public void focusLost() {
				super.focusLost();						
				try {
					// Losing focus submits the text just as the send button does.
					ChatBox.this.call();
				} catch (Exception e) {					
					App.handleException(e);
				}
			}
		};		
		textField.setMessageText(App.getString("INPUT_CHAT"));
		add(textField).height(60).growX();
		add(sendButton).height(60);
	}
	
	public void addLine(long sourceId, String sourceName, String message, boolean atTop, boolean scrollToLineEnd) throws Exception {
		while (contentTable.getChildren().size >= MAX_LINE_COUNT) {				
			((Actor) contentTable.getChildren().get(0)).remove();
		}
		// Own lines get a yellow name and others a green one; "[]" ends the colour markup before
		// the message text.
		String header = sourceId == App.getCPlayer().getId() ? "[#DDCB47ff]" + sourceName + ":[] " : "[#5AD346ff]" + sourceName + ":[] ";
		VisLabel line = new VisLabel(header + message, "m-medium");
		line.setWrap(true);
		if (atTop)
			contentTable.addActorAt(0, line);
		else
			contentTable.addActor(line);
		// Each new line blinks three times between half and full alpha, for 1.8 s in total (3 ×
		// 0.6 s).
		line.addAction(Actions.repeat(3, Actions.sequence(Actions.alpha(0.5f, 0.3f),
				Actions.alpha(1f, 0.3f))));
		if (scrollToLineEnd) {
			// Both layouts run first so the line's position is current before scrollTo.
			contentTable.layout();
			scrollPane.layout();		
			scrollPane.scrollTo(line.getX(), line.getY(),
					line.getWidth(), line.getHeight());
		}
		if (lineAddedCallback != null)
			lineAddedCallback.call();
	}
	
	public void changeChannel(final byte channelType) throws Exception {		
		OutboundMessage out = new OutboundMessage("CHAT.SUBS");
		out.writeByte(channelType);
		App.send(out, new ResponseProcessor() {
			@Override
			public void process(InboundMessage in) throws Exception {
				ChatBox.this.selectChannel(channelType);
				// Registration waits for the server to confirm the subscription.
				if (currentChannelType >= 100)
					App.instance.ws.registerChatBox(currentChannelType, ChatBox.this);
			}
		}, true, true);
	}
	
	public void closeChannel() {		
		try {
			OutboundMessage out = new OutboundMessage("CHAT.UNSUBS");
			out.writeByte(currentChannelType);
			App.send(out, new DefaultResponseHandler(), true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
		// Unregistering is local and happens even if sending CHAT.UNSUBS failed.
		if (currentChannelType >= 100)
			App.instance.ws.unregisterChatBox(currentChannelType);
	}
	
	public void selectChannel(final byte channelType) throws Exception {
		// History is reloaded unless this channel is already selected.
		if (channelSelected && this.currentChannelType == channelType) return;
		// Resets paging state for the newly selected channel before the first page is requested.
		channelSelected = true;
		fullyLoaded = false;
		loadedSkip = -1;
		this.currentChannelType = channelType;		
		contentTable.clearChildren();
		loadMoreMessage((byte) 15);		
	}
	
	public void loadMoreMessage(final byte limit) throws Exception {
		// These locals capture the channel and skip at request time, so the reply uses them even
		// if the selection changes meanwhile.
		final byte currentChannelType = this.currentChannelType;
		final int skip = contentTable.getChildren().size;
		if (skip < MAX_LINE_COUNT) {
			OutboundMessage out = new OutboundMessage("CHAT.LOAD");
			out.writeByte(currentChannelType);
			// skip is below 128 here, so the byte cast keeps it within 0 to 127.
			out.writeByte((byte)skip);
			out.writeByte(limit);
			App.send(out, new ResponseProcessor() {
				@Override
				public void process(InboundMessage in) throws Exception {					
					// A page already loaded from this skip was asked for again while the pane
					// stayed at the top.
					if (skip == loadedSkip)
						return;
					loadedSkip = skip;
					final float contentHeight = contentTable.getHeight();
					final byte lineCount = in.readByte();
					// A short page means history is exhausted: for example, limit 15 with only 9
					// lines returned.
					if (lineCount < limit)
						fullyLoaded = true;					
					for (byte i = 0; i < lineCount; i++) {
						long sourceId = in.readLong();
						String sourceName = in.readString();
						String message = in.readString();
						// Each line is inserted at the top, so the last line read ends up topmost.
						addLine(sourceId, sourceName, message, true, false);
					}					
					contentTable.layout();
					scrollPane.layout();																				
					float newContentHeight = contentTable.getHeight();
					// The first page scrolls to the newest line. Later pages shift by the added
					// height minus half the pane: old height 800, new 1400 and pane 400 give
					// scrollY 1400 - 800 - 200 = 400.
					if (skip == 0)
						scrollPane.setScrollY(newContentHeight);						
					else 
						scrollPane.setScrollY(newContentHeight - contentHeight - scrollPane.getHeight() / 2);
					scrollPane.updateVisualScroll();
				}
			}, true, true);
		}
		else fullyLoaded = true;
	}
	
	public void sendMessage(final String text) throws Exception {						
		if (text == null || text.isEmpty())
			return;
		else if (text.startsWith(debugSyntax)) {
			App.getPlace().processDebugCommand(text.substring(debugSyntax.length()));
			return;
		}		
		OutboundMessage out = new OutboundMessage("CHAT.SEND");
		out.writeString(text);
		out.writeByte(currentChannelType);
		// No reply is awaited; the field is cleared right after sending.
		App.send(out, null, true, false);
		onMessageSent();			
	}
	
	protected void onMessageSent() {
		textField.setText("");
	}

	@Override
	public void resize(boolean firstTime) {
		// The panel is 520 wide and full height at the left edge, and the background covers the
		// whole client area.
		setSize(520, App.clientHeight);
		layout();
		setPosition(0, 0);
		bg.setSize(App.clientWidth, App.clientHeight);
		bg.setPosition(0, 0);
	}
	
	public void show() {		
		resize(true);
		// The background is added first, so the panel is drawn above it and receives hits before
		// it.
		App.getStage().addActor(bg);
		App.getStage().addActor(this);
		addAction(Actions.sequence(Actions.moveTo(-getWidth(), 0), 
			Actions.moveTo(0, 0, 0.5f, Interpolation.sineIn)));
	}
	
	public void hide() {
		bg.remove();		
		// The background goes at once; the panel slides out over 0.5 s and then removes itself.
		addAction(Actions.sequence(Actions.moveTo(0, 0), 
			Actions.moveTo(-getWidth(), 0, 0.5f, Interpolation.sineIn), Actions.removeActor()));
	}
	
	@Override
	public void call() throws Exception {		
		// For local channels the line is inserted at the top of the list and scrolled into view,
		// and nothing is sent.
		if (currentChannelType < 0) {
			CPlayer me = App.getCPlayer();
			if (!textField.getText().isEmpty())
				addLine(me.getId(), me.getFullName(), textField.getText(), true, true);
		}
		else			
			sendMessage(textField.getText());
		onMessageSent();
	}
}
