/*
 * Keeps one OkHttp WebSocket open to a game server, frames outgoing commands and sends each
 * incoming one to the code registered for it. send() puts a header before the body: a two-byte
 * big-endian command id, or, when the translator has no id, a negative length byte followed by the
 * command name. processMessage(byte[]) decodes that same header. Decoded messages wait in
 * pendingMessages and are taken out only while the client is not paused. Each one goes first to an
 * outstanding response handler for its command code, then to the PING reply, then to a request
 * handler, and the handler work is posted to the libGDX render thread. A keep-alive loop started
 * on open sends PING when the link is idle and closes it after the timeout. close() sets ws to
 * null, which makes isOpen() false, and the posted handlers check isOpen() before they act.
 */
package com.tellelor.game.network;

import com.badlogic.gdx.Gdx;
import com.tellelor.game.App;
import com.tellelor.game.CommandTranslator;
import com.tellelor.game.callback.AchmAchievedCallback;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.CongratulatedBreakjarCallback;
import com.tellelor.game.callback.ShowEventNotificationCallback;
import com.tellelor.game.callback.UpdateLevelCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.MiniGameContainer;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Also a RequestHandler itself, so resetHandlers() can register this client for the server pushes
 * that handle() decodes.
 */
public class WebSocketClient implements RequestHandler
{
	/**
	 * Null before the constructor assigns it and again after close(); isOpen() and every send
	 * depend on it.
	 */
	private WebSocket ws;
	/**
	 * Command code to handler for messages the server starts; an entry stays until it is
	 * unregistered or overwritten.
	 */
	private final Map<String, RequestHandler> reqHandlers = new HashMap<String, RequestHandler>();
	/**
	 * Holds at most one outstanding reply per command code, because replies are matched only by
	 * code; send() refuses a second handler for a code until the reply removes the first.
	 */
	private final Map<String, SendArgument> resHandlers = new HashMap<String, SendArgument>();
	/**
	 * FIFO filled on the OkHttp thread and guarded by its own monitor, so messages are dispatched
	 * in arrival order.
	 */
	private final LinkedList<InboundMessage> pendingMessages = new LinkedList<InboundMessage>();
	/**
	 * lastSentTime feeds the 200 ms repeat check; lastRequestTime changes only when a send
	 * registers a handler, and keepAlive() compares it against 60 s.
	 */
	private long lastSentTime, lastRequestTime;
	/**
	 * Set on open and on every decoded frame; the keep-alive loop measures idle time from it.
	 */
	private long lastReceivedTime = 0;
	private String lastCommand;
	/**
	 * In seconds, because App.schedule takes seconds; the idle check runs this often.
	 */
	private final float keepAliveInterval = 7.5f;
	/**
	 * In milliseconds; idle time above 15000 closes the connection.
	 */
	private final long keepAliveTimeout = 15 * 1000;
	private final Map<Byte, ChatBox> chatBoxByChannelType = new HashMap<Byte, ChatBox>();
	/**
	 * paused starts true, so onFailure before onOpen shows the connect-fail alert. When active is
	 * false, only request handlers are skipped; replies and PING are still handled.
	 */
	private boolean active = true, paused = true;//若正在暫停，不處理訊息
	private CommandTranslator translator = App.instance.commandTranslator;

	/**
	 * Pairs a response handler with whether send() showed a progress bar, so the reply knows to
	 * hide it.
	 */
	private static class SendArgument
	{
		public ResponseHandler handler;
		public boolean showProgressbar;

		public SendArgument(ResponseHandler handler, boolean showProgressbar)
		{
			this.handler = handler;
			this.showProgressbar = showProgressbar;
		}
	}

	/**
	 * With no network it returns without creating a socket, so isOpen() stays false and the
	 * callback never runs. Otherwise the callback runs on the render thread after the socket
	 * opens.
	 */
	public WebSocketClient(String server, final ArgCallback<WebSocketClient> callback) throws Exception
	{
		if (!App.instance.getConnectivityHelper().isNetworkConnected())
		{
			App.notifyNetworkUnreached();
			return;
		}

		Request request = new Request.Builder()
				.url(server)
				.header("User-Agent", App.instance.getUserAgent())
				.build();

		// onOpen waits for this lock, so it sees ws assigned even when the server answers at once.
		synchronized (this)
		{
		// newWebSocket connects in the background, and the listener methods below run on an OkHttp
		// thread, not the render thread.
		ws = App.instance.client.newWebSocket(request, new WebSocketListener()
		{
			@Override
			public void onOpen(WebSocket webSocket, Response response)
			{
				// Cleared before the open check so frames that arrive after open are dispatched at
				// once instead of staying queued.
				paused = false;
				synchronized (WebSocketClient.this)
				{
					// Waits until the constructor has assigned ws.
				}
				//有可能在onopen返回前網路就已經中斷
				if (!isOpen())
				{
					return;
				}

				Gdx.app.log("NW", "WebSocketClient started");
				// Without this seed, lastReceivedTime would be 0, the first idle time would equal
				// the whole epoch in milliseconds, far above 15000, and the first check would
				// close the link.
				lastReceivedTime = System.currentTimeMillis();
				startKeepAlive();
				// Registers the push commands before the callback runs, so code in the callback
				// can override them.
				resetHandlers();

				Gdx.app.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							callback.call(WebSocketClient.this);
						}
						catch (Exception ex)
						{
							App.handleException(ex);
						}
					}
				});
			}

			@Override
			public void onMessage(WebSocket webSocket, String text)
			{
				// Text frames carry the same binary layout encoded as base64.
				processMessage(StringUtil.base64StringToByteArray(text));
			}

			@Override
			public void onMessage(WebSocket webSocket, ByteString bytes)
			{
				processMessage(bytes.toByteArray());
			}

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason)
			{
				// Goes through close(), so a close the server starts also shows the interrupted
				// alert for the current client.
				close();
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response)
			{
				// Still paused here means onOpen never ran, or pause() was called.
				if (paused)
				{
					App.alert(App.getString("CONNECT_FAIL"), 0);
				}

				close();
			}
		});
		}
	}

	/**
	 * Reports only that ws is assigned and not yet closed here; it does not probe the link.
	 */
	public boolean isOpen()
	{
		return ws != null;
	}

	/**
	 * Sends GET_CLIENT_MODE only after 60 s with no request that had a handler. Because that send
	 * registers a handler, it also resets lastRequestTime.
	 */
	public void keepAlive()
	{
		if (System.currentTimeMillis() - lastRequestTime > 60000)
		{
			send(new OutboundMessage("GET_CLIENT_MODE"), new DefaultResponseHandler(), false, false);
		}
	}

	/**
	 * Returns silently in two cases: caring is true and the same command was sent under 200 ms
	 * ago, or a handler is given while a reply for that command is still outstanding.
	 */
	public void send(OutboundMessage message, ResponseHandler handler, boolean caring, boolean showProgressbar)
	{
		long currentTime = System.currentTimeMillis();

		//同一個指令短時間內不能反覆送
		if (caring && lastCommand != null && lastCommand.equals(message.getCommandCode()) && currentTime - lastSentTime < 200) return;
		if (handler != null && resHandlers.containsKey(message.getCommandCode())) return;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try
		{
			byte[] body = message.getData();
			String commandCode = message.getCommandCode();
			Integer id = translator.getCommandId(commandCode);

			//若找不到對應ID，則改以字串編碼傳送
			if (id == null)
			{
				// write(int) keeps the low 8 bits. For "ABC" the first byte is -3 and then the
				// three name bytes follow, which processMessage(byte[]) reads back as a name of
				// length 3.
				stream.write(-commandCode.length());
				stream.write(commandCode.getBytes());
			}
			else
			{
				// Big-endian: id 0x0123 becomes bytes 0x01, 0x23. The high byte must stay
				// non-negative, so id below 0x8000, or the receiver would read it as a name
				// length.
				stream.write(new byte[] {(byte) (id >> 8), (byte) (id.intValue())});
			}

			stream.write(body);
			stream.close();
		}
		catch (Exception ex)
		{
			App.handleException(ex);
			return;
		}

		//有可能這個時候剛好要close，導致ws為null
		WebSocket ws = this.ws;
		// The local copy is checked and sent on, so a close() running on another thread between
		// the two steps cannot change the reference in use.
		if (ws == null) return;

		try
		{
			byte[] packet = stream.toByteArray();

			lastSentTime = currentTime;

			if (handler != null)
			{
				// Registered before the send, so a reply that arrives at once finds its handler.
				synchronized (resHandlers)
				{
					// Keyed by command code; processMessage(InboundMessage) removes this entry
					// when the reply comes in.
					resHandlers.put(message.getCommandCode(), new SendArgument(handler, showProgressbar));
				}
				lastRequestTime = currentTime;

				if (showProgressbar)
				{
					// Hidden when the reply is handled, or by hideAllProgressBar() in close().
					App.getUI().showProgressBar(10);
				}
			}

			ws.send(ByteString.of(packet, 0, packet.length));
			Gdx.app.log("NW", "SENT " + message);

			// Updated only after a frame is actually sent, so a dropped repeat does not extend the
			// 200 ms window.
			lastCommand = message.getCommandCode();
		}
		catch (Exception ex)
		{
			App.handleException(ex);
			// Any failure to send closes the connection instead of leaving it half-used.
			close();
		}
	}

	/**
	 * Runs on the OkHttp thread. Example: bytes [-3,'A','B','C',…] give command "ABC" with the
	 * body at offset 4, and bytes [0x01,0x23,…] give id 291 with the body at offset 2.
	 */
	private void processMessage(final byte[] data)
	{
		String commandCode;
		int offset;
		InboundMessage message;

		if (data[0] < 0)//以字串編碼傳送的改為負的字串長度
		{
			commandCode = new String(data, 1, -data[0]);
			offset = 1 - data[0];
		}
		else
		{
			offset = 2;
			// The masks undo Java's sign extension. With bytes 0x01 and (byte)0xF0 = -16, the
			// result is 0x0100 | 0xF0 = 496, not a negative number.
			int id = ((data[0] << 8) & 0x0000ff00) | (data[1] & 0x000000ff);
			commandCode = translator.getCommandCode(id);

			if (commandCode == null)
			{
				// An unknown id becomes its decimal string, which is then the key looked up in
				// both handler maps.
				commandCode = String.valueOf(id);
			}
		}

		try
		{
			// The body is parsed from offset; a malformed frame closes the connection.
			message = new InboundMessage(commandCode, data, offset);
		}
		catch (Exception ex)
		{
			App.handleException(ex);
			close();
			return;
		}

		Gdx.app.log("NW", "RECV " + message);
		// Every decoded frame counts as activity, including PONG and replies.
		lastReceivedTime = System.currentTimeMillis();

		//先把訊息存起來
		synchronized (pendingMessages)
		{
			pendingMessages.addLast(message);
		}

		//未暫停時，把存起來的訊息依序處理
		if (!paused)
		{
			// While paused, frames pile up here until resume() drains them.
			processPendingMessages();
		}
	}

	/**
	 * Called from the OkHttp thread and from resume()'s caller. The lock keeps the order, and it
	 * is held only while dispatching, because the handlers are posted and run later.
	 */
	private void processPendingMessages()
	{
		synchronized (pendingMessages)
		{
			while (!pendingMessages.isEmpty())
			{
				processMessage(pendingMessages.removeFirst());
			}
		}
	}

	/**
	 * Dispatch order: an outstanding response handler first, then PING, then, only while active, a
	 * registered request handler.
	 */
	private void processMessage(InboundMessage message)
	{
		try
		{
			final String command = message.getCommandCode();
			SendArgument sendArg;

			synchronized (resHandlers)
			{
				// Removed, not just read, so the next request with the same code can register
				// again.
				sendArg = resHandlers.remove(command);
			}

			if (sendArg != null)//如果此訊息類型有被註冊過Response Handler
			{
				final SendArgument sendArgFinal = sendArg;

				Gdx.app.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							//ws被設為null時，不处理返回的消息
							if (!isOpen()) return;

							// Every reply body starts with an error byte; only a nonzero byte is
							// followed by a message string.
							byte errorCode = message.readByte();
							String errorMessage;

							// On error the handler gets success=false, and the server's message is
							// shown only when the handler returns false and the message is
							// non-empty.
							if (errorCode != 0)
							{
								errorMessage = message.readString();

								//如果是返回error的response
								if (!sendArgFinal.handler.handle(message, false) && errorMessage != null && !errorMessage.isEmpty())
								{
									App.alert(errorMessage, errorCode);
								}
							}
							else//errorCode為0時不含errorMessage，不顯示任何訊息
							{
								sendArgFinal.handler.handle(message, true);
							}

							// Skipped when the handler throws; in that case the catch calls
							// close(), which hides all progress bars.
							if (sendArgFinal.showProgressbar)
							{
								App.getUI().hideProgressBar();
							}
						}
						catch (Exception ex)
						{
							App.handleException(ex);
							close();
						}
					}
				});

				return;
			}
			else if (command.equals("PING"))//Server發ping，我們只需要回覆pong
			{
				// Sent without a handler, so no reply slot is used. The server's PONG reaches the
				// PONG case in handle(), which does nothing.
				send(new OutboundMessage("PONG"), null, false, false);
				return;
			}

			//若已inactivate，不處理
			if (!active) return;

			// The active check comes after replies and PING, so an inactivated client still
			// finishes its requests and keeps the link alive.
			RequestHandler requestHandler;

			synchronized (reqHandlers)
			{
				requestHandler = reqHandlers.get(command);
			}

			if (requestHandler != null)//如果此訊息類型有被註冊過Request Handler
			{
				final RequestHandler requestHandlerFinal = requestHandler;

				Gdx.app.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							//執行handle()時, App.instance有可能已經不存在
							if (App.instance == null) return;

							//ws被設為null時，不处理返回的消息
							if (!isOpen()) return;

							requestHandlerFinal.handle(command, message);
						}
						catch (Exception ex)
						{
							App.handleException(ex);
							close();
						}
					}
				});
			}
			else
			{
				// A command with no handler is logged and dropped without closing the connection.
				Gdx.app.log("NW", "No handler for message " + command);
			}
		}
		catch (Exception ex)
		{
			App.handleException(ex);
			close();
		}
	}

	/**
	 * Each run schedules the next one, keepAliveInterval seconds later, until isOpen() is false or
	 * the timeout closes the link. Example: with the last frame 8000 ms ago, 8000 ≥ 3750 sends
	 * PING; at 16000 ms idle, 16000 > 15000 closes.
	 */
	private void startKeepAlive()
	{
		App.schedule(new Runnable() {
			@Override
			public void run()
			{
				if (!isOpen()) return;

				long idleTime = System.currentTimeMillis() - lastReceivedTime;

				if (idleTime > keepAliveTimeout)
				{
					close();
					return;
				}
				// Half the interval in ms: a link silent since the last check still gets a PING
				// at this one, so its reply comes well before the timeout.
				else if (idleTime >= keepAliveInterval * 1000 / 2)
				{
					send(new OutboundMessage("PING"), null, false, false);
				}

				// Not reached after the timeout close, which ends the loop.
				startKeepAlive();
			}
		}, keepAliveInterval);
	}

	/**
	 * Swapping in null first means only the first caller to see a live socket does the closing
	 * work, even when close() is called from several threads. 1000 is the WebSocket normal-closure
	 * code.
	 */
	public void close()
	{
		WebSocket ws = this.ws;

		//先設為null，避免重複close
		this.ws = null;

		if (ws != null)
		{
			ws.close(1000, "");
			Gdx.app.log("NW", "WebSocketClient finished");
			App.getUI().hideAllProgressBar();
			onWebSocketClose();
		}
	}

	/**
	 * The alert is shown only if this client is not paused and is still App.instance.ws, so a
	 * replaced or paused client closes without one.
	 */
	public void onWebSocketClose()
	{
		// OkHttp reports a lost connection on its own thread; the screen changes on the render thread.
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				//只有未暫停且為目前使用中的WebSocketClient才顯示alert
				if (!paused && WebSocketClient.this == App.instance.ws)
				{
					new Gate(null).open("fade", new Callback()
					{
						@Override
						public void call()
						{
							App.alert(App.getString("CONNECTION_INTERRUPTED"), 0);
						}
					}, false);
				}
			}
		});
	}

	/**
	 * Frames that arrive from now on are queued; runnables already posted still run.
	 */
	public void pause()
	{
		paused = true;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Drains the queue on the calling thread, in arrival order.
	 */
	public void resume()
	{
		paused = false;
		processPendingMessages();
	}

	/**
	 * A second registration for the same command replaces the first.
	 */
	public void registerHandler(String command, RequestHandler handler)
	{
		reqHandlers.put(command, handler);
	}

	public void unregisterHandler(String command)
	{
		reqHandlers.remove(command);
	}

	/**
	 * Every command listed here needs a case in handle(); otherwise the default case throws and
	 * the dispatcher closes the connection.
	 */
	public void resetHandlers()
	{
		registerHandler("PONG", this);
		registerHandler("ALERT", this);
		registerHandler("PM.UNREAD", this);
		registerHandler("PM.CREATE", this);
		registerHandler("RIBBON_MESSAGE", this);
		registerHandler("BALANCE_CHANGED", this);
		registerHandler("BROADCAST", this);
		registerHandler("CHAT.MSG", this);
		registerHandler("INVITE", this);
		registerHandler("ENTER_PLACE", this);
		registerHandler("RELOAD", this);
		registerHandler("NAVIGATE", this);
		registerHandler("CONFIRM_NAVIGATE", this);
		registerHandler("SHOW_LUCKY_WHEEL", this);
		registerHandler("ACHM_ACHIEVED", this);
		registerHandler("UPDATE_LEVEL", this);
		registerHandler("CONGRATULATED_BREAKJAR", this);
		registerHandler("HL_BET.START", this);
		registerHandler("HL_BET.CREATED", this);
		registerHandler("HL_BET.COMMITTED", this);
		registerHandler("HL_BET.DICE", this);
		registerHandler("HL_BET.RESULT", this);
		registerHandler("HEADLINE.CREATE", this);
		registerHandler("SHOW_EVENT_NOTIFICATION", this);
	}

	/**
	 * Runs on the render thread. Each read moves the message forward, so reads must follow the
	 * server's field order, including fields read only to skip them.
	 */
	@Override
	public void handle(String command, InboundMessage message) throws Exception
	{
		switch (command)
		{
			case "PONG":
				break;
			case "ALERT":
			{
				// Both fields are read before the 0.1 s delay, so the delayed alert does not touch
				// the message.
				final String content = message.readString();
				final byte type = message.readByte();
				//等0.1秒再alert
				App.schedule(new Runnable() {
					@Override
					public void run()
					{
						App.alert(content, type);
					}
				}, 0.1f);

				System.out.println("ALERT: " + content);
				break;
			}
			case "PM.UNREAD":
				App.getCPlayer().setMailUnreadCount(message.readInt());
				break;
			case "PM.CREATE":
				// Java evaluates arguments left to right, so the long is read first and then the
				// two strings, in order.
				App.notifyIMReceived(message.readLong(), message.readString(), message.readString());
				break;
			case "RIBBON_MESSAGE":
			{
				String content = message.readString();
				Place place = App.getPlace();

				if (place != null)
				{
					place.showRibbonMessage(content);
				}
				break;
			}
			case "BALANCE_CHANGED":
			{
				byte slotId = message.readByte();
				long chipBalance = message.readLong();
				long starBalance = message.readLong();
				long chipHold = message.readLong();
				long starHold = message.readLong();

				//byte為負時直接更新玩家的全部餘額，否則交給目前的place處理
				if (slotId < 0)
				{
					App.getCPlayer().setChipBalance(chipBalance);
					App.getCPlayer().setStarBalance(starBalance);
					App.getCPlayer().setChipHoldBalance(chipHold);
					App.getCPlayer().setStarHoldBalance(starHold);
				}
				else
				{
					Place place = App.getPlace();

					if (place != null)
					{
						place.handleBalanceChange(slotId, chipBalance, starBalance, chipHold, starHold);
					}
				}
				break;
			}
			case "BROADCAST":
			{
				String sender = message.readString();
				String content = message.readString();
				// Read only to move past them to senderId.
				message.readAscii();
				message.readByte();
				long senderId = message.readLong();

				Place place = App.getPlace();

				if (place != null)
				{
					place.showBroadcastMessage(senderId, sender, content, -1);
				}
				break;
			}
			case "CHAT.MSG":
			{
				byte channelType = message.readByte();
				String sender = message.readString();
				String content = message.readString();
				message.readAscii();
				message.readByte();
				long senderId = message.readLong();

				// Channels of 100 and above go to a registered ChatBox; lower ones go to the
				// place, as BROADCAST does with channel -1.
				if (channelType >= 100)
				{
					ChatBox chatBox = getRegisteredChatBox(channelType);
					if (chatBox != null)
					{
						chatBox.addLine(senderId, sender, content, false, true);
					}
				}
				else
				{
					Place place = App.getPlace();
					if (place != null)
					{
						place.showBroadcastMessage(senderId, sender, content, channelType);
					}
				}

				break;
			}
			case "INVITE":
			{
				App.playSound("ready");

				final String inviterName = message.readString();
				// The zone id arrives as one byte and is turned into its decimal string.
				final String zoneId = String.valueOf(message.readByte());
				final short tableIndex = message.readShort();
				final String tableName = message.readString();
				Place place = App.getPlace();
				Zone zone = place == null ? null : place.findPlace(Zone.class);

				//目前不在zone内，不弹窗
				if (zone != null)
				{
					zone.showTableDialog(zoneId, tableIndex, false, tableName, inviterName + " " + App.getString("INVITE_YOU"));
				}
				break;
			}
			case "ENTER_PLACE":
			{
				String gameId = message.readAscii();
				String roomId = message.readAscii();
				Place place = App.getPlace();

				if (place != null)
				{
					Lobby lobby = place.findPlace(Lobby.class);

					if (lobby != null)
					{
						lobby.navigate(gameId, roomId, "", App.MODE_PLAY);
					}
				}
				break;
			}
			case "RELOAD":
			{
				Place place = App.getPlace();

				if (place != null)
				{
					place.reload();
				}

				break;
			}
			case "NAVIGATE":
				App.openCustomizedURI(message.readAscii());
				break;
			case "CONFIRM_NAVIGATE":
			{
				// The URL must be read before the prompt string, because that string is read when
				// the confirm call's arguments are evaluated.
				final String url = message.readAscii();
				App.confirm(message.readString(), "YES", "NO", new Callback() {
					@Override
					public void call() throws Exception
					{
						App.openCustomizedURI(url);
					}
				});
				break;
			}
			case "SHOW_LUCKY_WHEEL":
				App.getCPlayer().setShowLuckyWheel(true);
				break;
			case "SHOW_EVENT_NOTIFICATION":
				new ShowEventNotificationCallback().call();
				break;
			case "ACHM_ACHIEVED":
			{
				final String code = message.readAscii();
				final String subject = message.readAscii();
				final String introduction = message.readString();
				final int points = message.readInt();

				new AchmAchievedCallback(code, subject, introduction, points).call();
				break;
			}
			case "UPDATE_LEVEL":
			{
				final int level = message.readInt();
				final int currentExp = message.readInt();
				final String levelInfo = message.readString();

				new UpdateLevelCallback(level, currentExp, levelInfo).call();
				break;
			}
			case "CONGRATULATED_BREAKJAR":
			{
				final String nickname = message.readString();
				final String type = message.readString();
				final byte currency = message.readByte();
				final long amount = message.readLong();

				new CongratulatedBreakjarCallback(nickname, type, currency, amount).call();
				break;
			}
			case "HL_BET.START":
			{
				byte currencyType = message.readByte();
				byte countdown = message.readByte();
				long roundId = message.readLong();
				String dealerName = message.readAscii();
				// The short holds milliseconds, so 2500 becomes 2.5f. The countdown is in seconds,
				// so 10 becomes 10000 ms below.
				float serverTime = (float) message.readShort() / 1000.0f;
				final HighLowBetDialog dialog = (HighLowBetDialog) NakedDialog.instanceByClass.get(HighLowBetDialog.class);

				if (dialog != null && dialog.getCurrency() == currencyType)
				{
					dialog.reset(roundId, dealerName, (int) countdown * 1000, serverTime);
				}

				MiniGameContainer miniGameContainer = FloatAccordion.getInstance(MiniGameContainer.class);

				if (miniGameContainer != null)
				{
					miniGameContainer.restartCountdown("ic_highlow", countdown * 1000);
				}

				break;
			}
			case "HL_BET.CREATED":
			{
				byte currencyType = message.readByte();
				long memberId = message.readLong();
				byte betIndex = message.readByte();
				long betAmount = message.readLong();
				long totalBetAmount = message.readLong();
				int playerCount = message.readInt();
				HighLowBetDialog dialog = (HighLowBetDialog) NakedDialog.instanceByClass.get(HighLowBetDialog.class);

				if (dialog != null && dialog.getCurrency() == currencyType)
				{
					HighLowBetDialog.HighLowBetRecord betRecord = dialog.getRecord(betIndex);
					betRecord.setTotalBetAmount(totalBetAmount);
					betRecord.setPlayerCount(playerCount);

					// The player's own bet amount grows only for their own bet.
					if (memberId == App.getCPlayer().getId())
					{
						betRecord.increaseMyBetAmount(betAmount);
						dialog.displayMessage(App.getString("HIGH_LOW_GAME.BET_SUCCESS"));
					}
				}
				break;
			}
			case "HL_BET.COMMITTED":
			{
				byte currencyType = message.readByte();
				byte count = message.readByte();
				// All entries are read before the dialog check, so the message is consumed whether
				// or not a dialog is shown.
				long[] myBetAmounts = new long[count], profits = new long[count];

				for (byte i = 0; i < count; i++)
				{
					myBetAmounts[i] = message.readLong();//總共下多少錢
					profits[i] = message.readLong();//總共贏多少錢
				}

				HighLowBetDialog dialog = (HighLowBetDialog) NakedDialog.instanceByClass.get(HighLowBetDialog.class);

				if (dialog != null && dialog.getCurrency() == currencyType)
				{
					for (byte i = 0; i < count; i++)
					{
						HighLowBetDialog.HighLowBetRecord betRecord = dialog.getRecord(i);
						betRecord.setMyAmount(myBetAmounts[i], myBetAmounts[i], profits[i]);

						if (profits[i] > 0)
						{
							// The centre of the total-bet label, where the profit animation
							// starts.
							float labelX = betRecord.totalBetAmountLabel.getWidth() / 2 + betRecord.totalBetAmountLabel.getX();
							float labelY = betRecord.totalBetAmountLabel.getHeight() / 2 + betRecord.totalBetAmountLabel.getY();
							dialog.animateEarned("+" + StringUtil.formatMoney(profits[i]), labelX, labelY);
						}

						dialog.equalizeBetAmount();
					}
				}
				break;
			}
			case "HL_BET.DICE":
			{
				byte currencyType = message.readByte();
				// Read only to skip it.
				message.readByte();
				byte count = message.readByte();//dice count
				byte[] dice = new byte[count];

				for (byte i = 0; i < count; i++)
				{
					dice[i] = message.readByte();
				}

				long roundId = message.readLong();
				String dealerName = message.readAscii();
				byte displayCountdown = message.readByte();
				HighLowBetDialog dialog = (HighLowBetDialog) NakedDialog.instanceByClass.get(HighLowBetDialog.class);

				if (dialog != null && dialog.getCurrency() == currencyType)
				{
					// Passes the first three dice.
					dialog.dice(roundId, dealerName, displayCountdown, dice[0], dice[1], dice[2], true);
				}

				break;
			}
			case "HL_BET.RESULT":
			{
				byte currencyType = message.readByte();
				byte result = message.readByte();
				final HighLowBetDialog dialog = (HighLowBetDialog) NakedDialog.instanceByClass.get(HighLowBetDialog.class);

				if (dialog != null && dialog.getCurrency() == currencyType)
				{
					dialog.result(result);
				}
				break;
			}
			case "HEADLINE.CREATE":
			{
				String nickname = message.readString();
				String content = message.readAscii();

				Place place = App.getPlace();

				if (place != null)
				{
					place.pushHeadLine(nickname, content);
				}
				break;
			}
			default:
				// The thrown exception reaches the dispatcher's catch, which closes the
				// connection.
				throw new Exception("Command " + command + " not supported");
		}
	}

	/**
	 * The byte key is boxed to Byte, which matches the keys registerChatBox stores.
	 */
	public ChatBox getRegisteredChatBox(byte channelType)
	{
		return chatBoxByChannelType.get(channelType);
	}

	public void registerChatBox(byte channelType, ChatBox chatBox)
	{
		chatBoxByChannelType.put(channelType, chatBox);
	}

	public void unregisterChatBox(byte channelType)
	{
		chatBoxByChannelType.remove(channelType);
	}

	/**
	 * Until reactivate(), server pushes are dropped, but replies and PING are still handled.
	 */
	public void inactivate()
	{
		active = false;
	}

	public void reactivate()
	{
		active = true;
	}
}
