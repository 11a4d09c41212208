/*
 * Runs the libGDX application lifecycle for the game client and serves as a static hub that the
 * rest of the UI reaches through App.instance. create sets up the HTTP client, asset loading, the
 * helpers and the locale, and fetches server text over HTTP. The first resize builds the Stage,
 * and render finishes loading the skin before it opens the first place. Each login flow opens a
 * WebSocketClient and sends a LOGIN_EX frame; on success, onLoginSuccess reads the session flags,
 * requests the profile, activates the device and opens the Lobby. Screen metrics, keyboard offset,
 * dialogs and the "setting" preferences are shared through static fields and helpers.
 */
package com.tellelor.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tellelor.dic.Dic;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.BuyAvatarCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePasswordCallback;
import com.tellelor.game.callback.ListFollowerCallback;
import com.tellelor.game.callback.RefineProfileCallback;
import com.tellelor.game.callback.ShowLuckyWheelCallback;
import com.tellelor.game.callback.OpenGameUrlCallback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowTopRichCallback;
import com.tellelor.game.core.Chip;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.place.CPlayerProfileTabbedDialog;
import com.tellelor.game.place.FloatAccordion;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.HighLowBetDialog;
import com.tellelor.game.place.IM;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.MiniGameContainer;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.AppResizeAware;
import com.tellelor.game.ui.ClipPane;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.PlayerData;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.game.ui.Shader;
import com.tellelor.game.ui.TextureCache;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.Crypto;
import com.tellelor.util.RemoteContentUtil;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import de.tomgrill.gdxfacebook.core.GDXFacebook;
import de.tomgrill.gdxfacebook.core.GDXFacebookCallback;
import de.tomgrill.gdxfacebook.core.GDXFacebookConfig;
import de.tomgrill.gdxfacebook.core.GDXFacebookError;
import de.tomgrill.gdxfacebook.core.GDXFacebookSystem;
import de.tomgrill.gdxfacebook.core.SignInMode;
import de.tomgrill.gdxfacebook.core.SignInResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class App extends ApplicationAdapter {
	/**
	 * Two-thread pool kept for background work; dispose calls shutdownNow on it, so tasks still
	 * queued are dropped when the app exits.
	 */
	public									ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	
	/**
	 * Set in create and cleared in dispose; the static helpers below dereference it, so most of
	 * them may only run between those two calls.
	 */
	public static App instance;
	
	private final ConnectivityHelper		connectivityHelper;
	private final OrientationHelper			orientationHelper;
	public final GoogleAuthenticator		googleAuthenticator;
	public final TextInputHelper			textInputHelper;
	/**
	 * Platform tag passed in by the launcher; getProvider, getUserAgent and the network dialog
	 * branch on its exact value ("android", "desktop").
	 */
	public final String						platform;
	

	private boolean							batterySavingModeOn;

	
	public OkHttpClient						client;
	public WebSocketClient					ws;
	public AssetManager						am;			//asset manager
	public TextureCache						tc;
	public SoundManager						sound;			//play sound
	public CommandTranslator				commandTranslator;
	public ShapeRenderer					sr;
	public UIHelper							ui;
	public String							locale, imei, policyString, fanPageUrl, hotLineNumber, resetPasswordCondition, resetPasswordStep;
	public Dic								dic;
	public static String					buildNumber;
	
	public Stage							stage;
	/**
	 * Feature switches filled from the login response in onLoginSuccess, one byte each, in the
	 * order they are declared; they stay false until a login succeeds.
	 */
	public boolean							hideSensitiveFunction					= false, hideCardGame = false,	hideBuyChip = false,
											hideWithdrawIga = false, hideWithdrawEth = false, hideWithdrawSc = false,
											hideRechargeIga = false, hideRechargeEth = false, hideRechargeSc = false;
	
	/**
	 * Quick chat lines loaded in create from list_quick_messages.jsp, one per line of the
	 * response; the list stays empty if that request fails.
	 */
	public LinkedList<String>				quotes									= new LinkedList<>();
	
	public static int						CURRENCY_CHIP							= 0;
	public static int						CURRENCY_STAR							= 1;
	
	public static byte						MODE_VIEW								= 0;
	public static byte						MODE_PLAY								= 1;
	
	public static int						TABLE_TYPE_NORMAL						= 0;
	public static int						TABLE_TYPE_RESERVED						= 1;
	public static int						TABLE_TYPE_PUBLIC						= 2;
		
	/**
	 * Index 0 is the fallback locale that create uses when no valid locale is saved.
	 */
	public static String[]					supportedLocales						= new String[] { "vi", "en" };
	
	/**
	 * Set by resize: true when the window is wider than it is tall, false otherwise (a square
	 * window counts as portrait).
	 */
	public static boolean					landscapeMode							= true;
	/**
	 * Bounds in world units for the virtual screen; minW/minH gives the 1.5 aspect ratio that
	 * resize compares against, and portrait mode uses the same numbers with width and height
	 * swapped.
	 */
	public static float						minW									= 1080, minH = 720, maxW = 1440, maxH = 810;
	/**
	 * Virtual screen size derived by resize; clientHW and clientHH are the rounded halves, and the
	 * popup limits leave a 32-unit margin on each side.
	 */
	public static int						clientWidth, clientHeight, clientHW, clientHH, popupMaxWidth, popupMaxHeight;
	public static float						clientScale;

	/**
	 * Last window size seen by resize; a call with the same size returns at once, and dispose
	 * resets both to 0 so a later create rebuilds the stage.
	 */
	public static int						lastStageWidth							= 0;
	public static int						lastStageHeight							= 0;

	/**
	 * Height of the visible area reported by onViewLayoutChange; when it differs from
	 * lastStageHeight, something such as the on-screen keyboard covers part of the window.
	 */
	private float							lastLayoutHeight						= 0;

	public Texture							bgTexture;
	
	public CPlayer							cPlayer;

	/**
	 * False until the asset manager finishes; render and turnBatterySavingMode check it before
	 * touching the skin.
	 */
	boolean									loaded									= false;

	/**
	 * Orientation code handed to the OrientationHelper; setOrientation skips work when the value
	 * is unchanged.
	 */
	private int								orientation								= 2;
	
	/**
	 * Time of the last accepted invitation per player, in epoch milliseconds. removeEldestEntry
	 * caps the map at 100 entries: adding a 101st key drops the key inserted first, and updating
	 * an existing key does not move it.
	 */
	private HashMap<Long, Long>				invitationTimeByPlayerId				= new LinkedHashMap<Long, Long>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
			return size() > 100;
		}
	};

	/**
	 * Seconds a player must wait between two invitations to the same target.
	 */
	private int								inviteWaitDuration						= 30;


	/**
	 * Only stores the platform services; all graphics and network setup waits for create, which
	 * libGDX calls once a GL context exists.
	 */
	public App(ConnectivityHelper connectivityHelper, OrientationHelper orientationHelper,
               GoogleAuthenticator googleAuthenticator, TextInputHelper textInputHelper, String platform) {
		this.connectivityHelper		= connectivityHelper;
		this.orientationHelper 		= orientationHelper;
		this.googleAuthenticator	= googleAuthenticator;
		this.textInputHelper		= textInputHelper;
		this.platform				= platform;
	}


	//provider type
	public String getProvider() {
		// Maps the platform tag to the provider code sent in login and ACTIVATE frames; any
		// platform other than android or desktop gets "AS".
		if ("android".equals(this.platform)) {
			return "PS";
		} else if ("desktop".equals(this.platform)) {
			return "PC";
		} else {
			return "AS";
		}
	}

	public String getServerURL() {
		return (isServerUseSSL() ? "wss" : "ws") + "://" + getServerHost() + "/ws/gameServer";
	}

	public String getServerHttpURL() {
		return (isServerUseSSL() ? "https" : "http") + "://" + getServerDomain();
	}

	public String getServerHost() {
		return getServerDomain();
	}

	public String getApplicationCode() {
		// Sent as the first field of every LOGIN_EX frame and built into the user agent.
		return "iga-4.6.0";
	}

	public String getUserAgent() {
		return getApplicationCode() + " gdx websocket " + platform;
	}

	@Override
	public void create() {
		
		// Installs the gdxfacebook system before anything else, because loginByFacebook later
		// fetches it through GDXFacebookSystem.getFacebook.
		GDXFacebookConfig config = new GDXFacebookConfig();
		config.APP_ID = "YOUR_FACEBOOK_APP_ID";
		config.PREF_FILENAME = ".facebookSessionData";
		GDXFacebookSystem.install(config);

		// One shared OkHttp client with 5 s connect and write timeouts and a 10 s read timeout;
		// loadUrlToByteArray and handleException send requests through it.
		client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(5, TimeUnit.SECONDS).build();

		instance = this;
		
		Preferences pref	= Gdx.app.getPreferences("setting");
		// Restores the saved choice. loaded is still false here, so this call only records and
		// persists the flag; render applies the filters once the skin exists.
		turnBatterySavingMode(pref.getBoolean("batterySavingModeOn", false));
		try {
			RemoteContentUtil.removeOldContent();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Asynchronous fetch of server texts. The callback runs on an OkHttp worker thread, so
		// these fields stay null until the response arrives. If the request fails, the content is
		// null and the Dic constructor is given a null string.
		loadUrl(getServerHttpURL() + "/get_app_data.jsp", new ArgCallback<String>() {
			@Override
			public void call(String content) throws Exception {
				Dic dic = new Dic(new StringReader(content));
				
				policyString = dic.getString("TermOfUse");
				fanPageUrl = dic.getString("FanPage");
				hotLineNumber = dic.getString("HotLine");
				resetPasswordCondition = dic.getString("ResetPasswordCondition");
				resetPasswordStep = dic.getString("ResetPasswordStep");
			}
		});
		
		am						= new AssetManager();
		// Only queues the atlas; render drives the actual loading through am.update.
		am.load("skin/ui.atlas", TextureAtlas.class);
		
		bgTexture				= loadInternalTexture("bg.jpg");		
		cPlayer					= new CPlayer();
		tc						= new TextureCache();
		ui						= new UIHelper();
		sr						= new ShapeRenderer();
		sound					= new SoundManager();

		// Command translation is required to talk to the server, so a failure here terminates the
		// process rather than continuing.
		try {
			commandTranslator = new CommandTranslator("CommandCode.dic");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		// buildNumber is sent in every login frame; if version.properties is missing or
		// unreadable, it stays null and the stream is still closed in finally.
		InputStream in = null;
		try {
			in = Gdx.files.internal("version.properties").read();
			Properties properties = new Properties();
			properties.load(in);
			buildNumber	= properties.getProperty("buildNumber");	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtil.safeClose(in);
		}

		// A saved locale that is not in supportedLocales is treated as absent, so a stale value
		// falls back to supportedLocales[0].
		String locale	= Gdx.app.getPreferences("setting").getString("locale", null);
		if (locale != null && !Arrays.asList(supportedLocales).contains(locale)) {
			locale		= null;
		}

		changeLocale(locale == null ? supportedLocales[0] : locale);
		
		// Replaces the quick message list with the response split on newlines; a failed request
		// leaves it as it was.
		loadUrl(getServerHttpURL() + "/list_quick_messages.jsp", new ArgCallback<String>() {
			@Override
			public void call(String content) throws Exception {
				quotes.clear();
				quotes.addAll(StringUtil.toStringVector(content, "\n"));
			}
		});
	}
	
	/**
	 * Releases the stage, textures and helpers before the asset manager, because the skin atlas
	 * they draw from is owned by am. It then resets the statics, so a later create starts from a
	 * blank state, and stops both thread pools.
	 */
	@Override
	public void dispose() {
		if (stage != null) {
			stage.dispose();
			stage			= null;
		}

		if (bgTexture != null) {
			bgTexture.dispose();
			bgTexture		= null;
		}

		closeWsClient();
		if (ui != null)		ui.dispose();
		if (tc != null)		tc.dispose();
		if (sr != null)		sr.dispose();
		if (sound != null)	sound.dispose();
		if (VisUI.isLoaded()) VisUI.dispose();

		if (am != null)		am.dispose();
		am					= null;
		instance			= null;
		cPlayer				= null;
		lastStageWidth		= 0;
		lastStageHeight		= 0;
		
		client.dispatcher().executorService().shutdown();
		scheduler.shutdownNow();
	}

	/**
	 * Wraps loadUrlToByteArray and decodes the body as UTF-8; the callback gets null on any
	 * failure, and a null callback is allowed.
	 */
	public void loadUrl(String url, ArgCallback<String> callback) {
		loadUrlToByteArray(url, new ArgCallback<byte[]>() {
			@Override
			public void call(byte[] result) throws Exception {
				if (callback != null)
					callback.call(result == null ? null : new String(result, "utf8"));
			}
		});
	}

	/**
	 * Enqueues the request and returns at once; the callback runs later on an OkHttp worker
	 * thread, not on the render thread.
	 */
	public void loadUrlToByteArray(String url, ArgCallback<byte[]> callback) {
		Request req = new Request.Builder().url(url).build();

		client.newCall(req).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure reaches the callback as null; an exception thrown by the
				// callback is printed and swallowed.
				if (callback != null) {
					try {
						callback.call(null);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}

			@Override
			public void onResponse(Call call, Response response) {
				ResponseBody body = response.body();

				try {
					// With no callback there is nothing to deliver, but the finally block still
					// closes the body.
					if (callback == null)
						return;
					// A non-2xx status is reported the same way as a network failure, as null.
					if (!response.isSuccessful()) {
						if (callback != null)
							callback.call(null);
						return;
					}
					if (callback != null)
						callback.call(body == null ? null : body.bytes());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing here frees the connection whether the callback succeeded, threw or
					// was skipped.
					if (body != null)
						body.close();
				}
			}
		});
	}

	/**
	 * Pauses before closing; the login flows call this before replacing ws with a new client.
	 */
	public void closeWsClient() {
		if (ws != null) {
			ws.pause();
			ws.close();
		}
	}
	
	/**
	 * Nothing is drawn until the first resize creates the stage. While assets are loading, each
	 * frame advances the asset manager and reports its progress to the loading screen.
	 */
	@Override
	public void render() {
		if (stage == null)
			return;

		if (!loaded) {
			// update returns true once every queued asset is loaded. The skin, the chip graphics
			// and the first place (Gate) are then created, and the Gate's open callback hides the
			// loading screen.
			if (am.update()) {
				VisUI.load(new VHSkin(am));
				Chip.init(getAtlas());
				new Gate(null).open("fade", new Callback() {
					@Override
					public void call() {
						ui.hideLoadingScreen();
					}
				}, false);
				loaded		= true;
				// Applies the saved filter choice again now that loaded is true, so the atlas
				// textures actually receive it.
				turnBatterySavingMode(batterySavingModeOn);
			}

			ui.updateLoadingProgress(am.getProgress());
		}
		
		Graphics g = Gdx.graphics;

		// Clears both buffers every frame, then advances actions by the frame delta before
		// drawing.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		stage.act(g.getDeltaTime());
		stage.draw();
	}

	
	/**
	 * Does nothing before the stage exists, so it is safe to call from resize during startup.
	 */
	public void hideKeyboard() {
		if (stage == null) {
			return;
		}

		Gdx.input.setOnscreenKeyboardVisible(false);
	}


	/**
	 * Shifts the camera so a focused text field stays visible when the visible height shrinks. The
	 * work is posted to the render thread because onViewLayoutChange can arrive from the platform
	 * side.
	 */
	public synchronized void updateKeyboardFocusPosition() {
		if (ui == null)
			return;
		final Actor actor = stage.getKeyboardFocus();
		// Only a focused text field with a changed layout height moves the camera; in every other
		// case the camera is re-centred at clientHH.
		if (actor != null && lastLayoutHeight != lastStageHeight
				&& (actor instanceof VisTextField || actor instanceof TextField)) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					float y = actor.localToStageCoordinates(new Vector2(0, 0)).y;
					// Worked example with clientHeight 720, clientHH 360, lastLayoutHeight 400 and
					// a field at stage y 100 in landscape: 100 - 320 + (360 - 128) = 12. The clamp
					// below then raises it to 360 - 320 = 40.
					y -= clientHeight - lastLayoutHeight;
					y += clientHH - (landscapeMode ? 128 : 160);

					int platformDiffHeight =  (int) (clientHeight - lastLayoutHeight);

					// The clamp keeps the camera between its normal centre (clientHH) and the
					// centre lowered by the full covered height, so the view never moves past
					// either edge.
					y = Math.min(Math.max(y, clientHH - platformDiffHeight), clientHH);
					stage.getViewport().getCamera().position.y = y;
					stage.getViewport().getCamera().update();
				}
			});
		} else {
			stage.getViewport().getCamera().position.y = clientHH;
			stage.getViewport().getCamera().update();
		}
	}

	/**
	 * Called with the visible area reported by the platform; it records the height before
	 * repositioning so updateKeyboardFocusPosition compares against the new value.
	 */
	public void onViewLayoutChange(int width, int height) {
		lastLayoutHeight = height;
		if (stage == null) {
			return;
		}
		updateKeyboardFocusPosition();
	}

	/**
	 * Recomputes the virtual screen so that its short side stays at its minimum size and its long
	 * side stays within the allowed range. The first call builds the stage; later calls rescale
	 * the viewport and notify the UI.
	 */
	@Override
	public void resize(int width, int height) {
		// Repeated calls with an unchanged size are ignored, which also stops the keyboard from
		// being hidden again.
		if (width == lastStageWidth && height == lastStageHeight)
			return;

		if (stage != null) {
			// Re-centres the camera and hides the keyboard before recomputing, so no offset from
			// updateKeyboardFocusPosition carries over into the new layout.
			stage.getViewport().getCamera().position.y = clientHH;
			stage.getViewport().getCamera().update();
			hideKeyboard();
		}

		boolean	lastOrientation	= landscapeMode;
		lastStageWidth			= width;
		lastStageHeight			= height;
		lastLayoutHeight		= height;
		// ratio is 1080 / 720 = 1.5, the narrowest aspect ratio that keeps the minimum short side.
		float ratio				= minW / minH;

		if (width > height) {
			// Wide screen, for example 1920x1080 (ratio 1.78 ≥ 1.5): height 720 and width 720 *
			// 1920 / 1080 = 1280, which lies inside 1080..1440. Integer division truncates.
			if (width / (float) height >= ratio) {
				clientHeight	= (int) minH;
				clientWidth		= clientHeight * width / height;
				if (clientWidth < minW) {
					clientWidth = (int) minW;
				} else if (clientWidth > maxW) {
					clientWidth = (int) maxW;
				}
			} else {
				// Squarer landscape, for example 1024x768 (1.33 < 1.5): width 1080, height 1080 *
				// 768 / 1024 = 810, which is within the 720..810 range.
				clientWidth		= (int) minW;
				clientHeight	= clientWidth * height / width;
				if (clientHeight < minH) {
					clientHeight = (int) minH;
				} else if (clientHeight > maxH) {
					clientHeight = (int) maxH;
				}
			}

			landscapeMode		= true;

		} else {
			// Tall portrait, for example 1080x1920: width 720 and height 720 * 1920 / 1080 = 1280,
			// which lies inside 1080..1440.
			if (height / (float) width >= ratio) {
				clientWidth		= (int) minH;
				clientHeight	= clientWidth * height / width;
				if (clientHeight < minW) {
					clientHeight = (int) minW;
				} else if (clientHeight > maxW) {
					clientHeight = (int) maxW;
				}
			} else if (height > 0) {
				clientHeight	= (int) minW;
				clientWidth		= clientHeight * width / height;
				if (clientWidth < minH) {
					clientWidth = (int) minH;
				} else if (clientWidth > maxH) {
					clientWidth = (int) maxH;
				}
			}
			landscapeMode		= false;
		}

		clientHW				= Math.round(clientWidth / 2f);
		clientHH				= Math.round(clientHeight / 2f);
		popupMaxWidth			= clientWidth - 64;
		popupMaxHeight			= clientHeight - 64;
		// World units per screen pixel horizontally; 1920 pixels mapped to 1280 units gives about
		// 0.667.
		clientScale				= 1f * clientWidth / width;

		if (stage == null) {
			// A FitViewport keeps the computed world size and letterboxes any leftover pixels. The
			// anonymous Stage adds keyboard hiding, keep-alive pings and the back key to normal
			// input handling.
			stage				= new Stage(new FitViewport(clientWidth, clientHeight)) {
				private Actor downActor;

				@Override
				public boolean touchDown(int screenX, int screenY, int pointer, int button) {
					// Records the actor under the pointer at touch-down so touchUp can tell
					// whether the touch started on the focused field.
					Vector2 p = screenToStageCoordinates(new Vector2(screenX, screenY));
					downActor = stage.hit(p.x, p.y, true);

					return super.touchDown(screenX, screenY, pointer, button);
				}

				@Override
				public boolean touchUp(int screenX, int screenY, int pointer, int button) {
					// Any finished touch counts as user activity for the socket.
					if (ws != null)
						ws.keepAlive();

					// Delayed by 0.1 s, so the check runs after super.touchUp and its listeners
					// have had a chance to change keyboard focus.
					schedule(new Runnable() {
						@Override
						public void run() {
							// Hide the keyboard unless the touch started and ended on the focused text field
							Actor keyboardFocus = stage.getKeyboardFocus();
							if (keyboardFocus == null || (downActor != keyboardFocus) ||
									(!(keyboardFocus instanceof VisTextField) && !(keyboardFocus instanceof TextField))) {
								hideKeyboard();
							}

							downActor = null;
						}
					}, .1f);

					return super.touchUp(screenX, screenY, pointer, button);
				}

				@Override
				public boolean keyUp(int keyCode) {
					try {
						// BACK first closes the topmost window; only when closeLastWindow reports
						// that nothing was closed does it close the current place.
						if (keyCode == Input.Keys.BACK && instance != null && !instance.ui.closeLastWindow()) {
							Place p = getPlace();
							if (p != null)
								p.close(null, false);
						}
					} catch (Exception e) {
						handleException(e);
					}

					return super.keyUp(keyCode);
				}
			};

			// The loading screen appears as soon as the stage exists; render hides it once the
			// Gate has opened.
			ui.showLoadingScreen();

			Gdx.input.setInputProcessor(stage);

            // Lets keyUp receive BACK instead of the platform closing the app.
            Gdx.input.setCatchBackKey(true);
		} else {
			stage.getViewport().setWorldSize(clientWidth, clientHeight);
			// The true argument re-centres the camera on the new world size.
			stage.getViewport().update(width, height, true);

			try {
				// Listeners receive true only when the orientation flipped, for example from
				// landscape to portrait.
				if (ui.currentPlace != null)
					ui.currentPlace.resizeUI(lastOrientation != landscapeMode);

				// Only direct children of the root that implement AppResizeAware are notified;
				// nested actors have to rely on their parent.
				for (Actor actor : stage.getRoot().getChildren())
					if (actor instanceof AppResizeAware)
						((AppResizeAware) actor).resize(lastOrientation != landscapeMode);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	
	/**
	 * Loads locales/<locale>.dic and switches to it. A call with the current locale does nothing;
	 * if the file cannot be read, both dic and locale keep their previous values. The preference
	 * is written only when it differs.
	 */
	public void changeLocale(String locale) {
		if (locale.equals(this.locale)) {
			return;
		}
		
		InputStream in = null;
		try {
			in = Gdx.files.internal("locales/" + locale + ".dic").read();
			dic					= new Dic(in);
			this.locale			= locale;
						
			Preferences pref	= Gdx.app.getPreferences("setting");
			if (!pref.contains("locale") || !locale.equals(pref.getString("locale"))) {
				pref.putString("locale", locale);
				pref.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtil.safeClose(in);
		}
	}

	/**
	 * Keeps the first device id ever stored; later calls do not overwrite it until activateDevice
	 * removes it after a rejection.
	 */
	public void markActivated(long deviceId) {
		Preferences pref = Gdx.app.getPreferences("setting");

		if (!pref.contains("deviceId")) {
			pref.putLong("deviceId", deviceId);
			pref.flush();
		}
	}

	/**
	 * Reads the login response in the exact order the server writes it, so any change to the field
	 * order must match the server. It then requests the player's profile and opens the Lobby from
	 * that response.
	 */
	public void onLoginSuccess(InboundMessage im) throws Exception {
		// cPlayer is null only after dispose, so a response arriving during shutdown is ignored.
		if (cPlayer == null) {//dispose trigger
			return;
		}
		cPlayer.setId(im.readLong());
		ui.cdn = im.readAscii();
		if (ui.cdn == null || ui.cdn.equals("")) {
			ui.cdn = (isServerUseSSL() ? "https" : "http") + "://" + getServerHost();
		} else {
			if (ui.cdn.substring(0, 2).equals("//")) {
				ui.cdn = "http:" + ui.cdn;
			}
		}
		ui.imageUrl = ui.cdn + "/com/tellelor/game/images";

		final String currentPath			= im.readString();
		final String currentPathPassword	= im.readString();
		final boolean shouldRefineProfile	= im.readByte() == 1;
		hideSensitiveFunction				= im.readByte() == 1;
		cPlayer.setVerified(				im.readByte() == 1);
		hideCardGame						= im.readByte() == 1;
		hideBuyChip							= im.readByte() == 1;
		hideWithdrawIga						= im.readByte() == 1;
		hideWithdrawEth						= im.readByte() == 1;
		hideWithdrawSc						= im.readByte() == 1;
		hideRechargeIga						= im.readByte() == 1;
		hideRechargeEth						= im.readByte() == 1;
		hideRechargeSc						= im.readByte() == 1;

		// Requests the player's own profile: id, a zero byte and an empty string, with async false
		// and high true as in App.send.
		OutboundMessage om	= new OutboundMessage("PLAYER_PROFILE");
		om.writeLong(cPlayer.getId());
		om.writeByte((byte) 0);
		om.writeAscii("");
		ws.send(om, new ResponseProcessor() {
			@Override
			public void process(InboundMessage im) throws Exception {
				cPlayer.setNickName(im.readAscii());
				cPlayer.setFullName(im.readString());
				cPlayer.setAvatar(im.readAscii());
				cPlayer.setMale(im.readByte() == 1);
				cPlayer.setChipBalance(im.readLong());
				cPlayer.setStarBalance(im.readLong());
				cPlayer.setChipHoldBalance(im.readLong());
				cPlayer.setStarHoldBalance(im.readLong());
				cPlayer.setStarLevelCode(im.readAscii());
				// This field is read only to keep the position in the message and is discarded.
				im.readAscii();
				// Device activation starts only after the profile has arrived, because it needs
				// the player id set above.
				activateDevice();

				final Lobby lobby		= new Lobby(ui.currentPlace);
				lobby.open("left", new Callback() {
					@Override
					public void call() throws Exception {
						// At most one follow-up runs after the Lobby opens: rejoin the saved
						// table, then profile completion, then a pending custom URI, then the
						// lucky wheel, in that order of priority.
						if (currentPath != null && !currentPath.equals("")) {
							lobby.navigate("table", currentPath, currentPathPassword, MODE_PLAY);
						} else {
							if (shouldRefineProfile)	
								new RefineProfileCallback().call();
							else if (CPlayer.targetUrl != null && !CPlayer.targetUrl.equals("")) {
								App.openCustomizedURI(CPlayer.targetUrl);
								// Cleared after use so the pending URI opens only once.
								CPlayer.targetUrl     = null;
							} else if (cPlayer.shouldShowLuckyWheel()) {
							 	new ShowLuckyWheelCallback().call();
								cPlayer.setShowLuckyWheel(false);
							}	
						}
					}
				}, false);
			}
		}, false, true);
	}

	/**
	 * Sends the stored device id if there is one, or otherwise registers the device from its
	 * provider and imei. activated is captured before sending so that the response handler knows
	 * which of the two requests it is answering.
	 */
	public void activateDevice() throws Exception {
		final boolean activated			= Gdx.app.getPreferences("setting").contains("deviceId");
		OutboundMessage om				= new OutboundMessage("ACTIVATE");

		Preferences pref = Gdx.app.getPreferences("setting");
		if (pref.contains("deviceId")) {
			om.writeByte((byte) 1);
			om.writeLong(pref.getLong("deviceId"));
		} else {
			om.writeByte((byte) 0);
			om.writeAscii(getProvider());
			// A missing imei is sent as an empty string and stays stored that way.
			imei = imei == null ? "" : imei;
			om.writeAscii(imei);
			om.writeAscii(Crypto.encrypt(imei + getCPlayer().getId()));
		}
		
		ws.send(om, new ResponseHandler() {
			@Override
			public boolean handle(InboundMessage im, boolean success) throws Exception {
				// A new registration stores the id the server returns. A rejected known id is
				// removed and the call is retried after one second, so the retry takes the
				// registration path.
				if (!activated) {
					if (success)
						markActivated(im.readLong());
				} else				
					if (!success) {
						Preferences pref = Gdx.app.getPreferences("setting");
						pref.remove("deviceId");
						pref.flush();
						schedule(new Callback() {
							@Override
							public void call() throws Exception {
								activateDevice();
							}
						}, 1f);
					}
				return success;
			}
		}, false, true);
	}
	
	//nick name login
	public void loginByNickName(final String nickName, final String password) throws Exception {
		// Any previous socket is closed first. The callback given to the new WebSocketClient sends
		// the login frame through the client it receives.
		closeWsClient();
		ws	= new WebSocketClient(getServerURL(), new ArgCallback<WebSocketClient>() {
			@Override
			public void call(final WebSocketClient client) throws Exception {
				OutboundMessage om	= new OutboundMessage("LOGIN_EX");

				om.writeAscii(getApplicationCode());
				om.writeAscii(locale);
				// The byte after the locale differs for each login flow: 0 here, 11 for Google and
				// 12 for Facebook. It is followed by that flow's own fields and then the shared
				// trailer of 1, provider and buildNumber.
				om.writeByte((byte) 0);
				om.writeAscii(nickName);
				om.writeString(password);
				om.writeByte((byte) 1);
				om.writeAscii(getProvider());
				om.writeAscii(buildNumber);
				client.send(om, new ResponseHandler() {
					@Override
					public boolean handle(InboundMessage im, boolean success) throws Exception {
						// A rejected login closes the socket; it does not show anything here.
						if (!success) {
							closeWsClient();
							return false;
						}
						onLoginSuccess(im);
						return true;
					}
				}, false, true);
			}
		});
	}
	
	////login by google///////////////////////////////////////////////////////////////////
	public void loginByGoogle() {
		// Without a network connection the user gets the network dialog instead of a sign-in
		// attempt.
		if (!instance.getConnectivityHelper().isNetworkConnected()) {
			notifyNetworkUnreached();
			return;
		}

		// Platforms without a Google authenticator do nothing.
		if (googleAuthenticator == null) {
			return;
		}
		
		GoogleAuthenticatorCallback googleCallback = new GoogleAuthenticatorCallback() {
			@Override
			public void onSuccess(final String id, final String nickname, final String displayName,
					final String gender, final String birthday, final String photo, final String aboutMe,
					final String email, final String tokenType, final String idToken) {
				// A result without an id counts as failure and signs the Google session out.
				if(id == null){
					googleAuthenticator.logout();
					return;
				}
				try {
					closeWsClient();
					ws				= new WebSocketClient(getServerURL(), new ArgCallback<WebSocketClient>() {
						@Override
						public void call(final WebSocketClient client) throws Exception {
							OutboundMessage om	= new OutboundMessage("LOGIN_EX");

							om.writeAscii(getApplicationCode());
							om.writeAscii(locale);
							om.writeByte((byte) 11);
							om.writeAscii(id);
							om.writeString(nickname);
							om.writeString(displayName);
							om.writeAscii(gender);
							om.writeAscii(birthday);
							om.writeAscii(photo);
							om.writeString(aboutMe);
							om.writeAscii(email);
							om.writeAscii(tokenType);
							// The id token is written with writeLongAscii, which is also used for
							// the Facebook token below.
							om.writeLongAscii(idToken);
							om.writeByte((byte) 1);
							om.writeAscii(getProvider());
							om.writeAscii(buildNumber);
							client.send(om, new ResponseHandler() {
								@Override
								public boolean handle(InboundMessage im, boolean success) throws Exception {
									if (!success) {
										closeWsClient();
										// Signs out of Google when the server rejects the login as
										// well, so the next attempt starts a fresh sign-in.
										googleAuthenticator.logout();
										return false;
									}
									onLoginSuccess(im);
									return true;
								}
							}, false, true);
						}
					});
				} catch (Exception e) {
					App.alert(App.this.dic.getString("CONNECT_FAIL"), 0);
				}
			}
		};
		
		googleAuthenticator.login(googleCallback);
	}
	
	////login by facebook///////////////////////////////////////////////////////////////////
	public void loginByFacebook() {
		if (!instance.getConnectivityHelper().isNetworkConnected()) {
			notifyNetworkUnreached();
			return;
		}

		// Asks for read access with the email and public_profile permissions; the outcome arrives
		// through the callback below.
		GDXFacebook facebook = GDXFacebookSystem.getFacebook();

		Array<String> permissions = new Array<String>();
		permissions.add("email");
		permissions.add("public_profile");

		GDXFacebookCallback<SignInResult> callback = new GDXFacebookCallback<SignInResult>() {
			@Override
			public void onSuccess(SignInResult result) {
				System.out.println("Facebook login success: " + result);

				try {
					// A success without an access token signs out instead of logging in.
					if (result != null && result.getAccessToken() != null) {
						completedFacebookLogin(result.getAccessToken().getToken());
					} else {
						facebook.signOut(false);
					}
				} catch (Exception e) {
					handleException(e);
				}
			}

			@Override
			public void onError(GDXFacebookError error) {
				System.out.println("Facebook login error: " + error);

				facebook.signOut(false);
			}

			@Override
			public void onCancel() {
				System.out.println("Facebook login cancelled");
			}

			@Override
			public void onFail(Throwable t) {
				System.out.println("Facebook login failed: " + t);

				facebook.signOut(false);
				handleException(t);
			}
		};

		facebook.signIn(SignInMode.READ, permissions, callback);
	}

	/**
	 * An empty or null token returns silently. Otherwise it sends a LOGIN_EX frame carrying only
	 * the token after the type byte 12.
	 */
	private void completedFacebookLogin(final String token) throws Exception {
		if (token == null || token.equals("")) {
			return;
		}
		closeWsClient();
		ws				= new WebSocketClient(getServerURL(), new ArgCallback<WebSocketClient>() {
			@Override
			public void call(final WebSocketClient client) throws Exception {
				OutboundMessage om	= new OutboundMessage("LOGIN_EX");
				om.writeAscii(getApplicationCode());
				om.writeAscii(locale);
				om.writeByte((byte)12);
				om.writeLongAscii(token);
				om.writeByte((byte)1);
				om.writeAscii(getProvider());
				om.writeAscii(buildNumber);
				client.send(om, new ResponseHandler() {
					@Override
					public boolean handle(InboundMessage im, boolean success) throws Exception {
						return handleFbLoginSuccess(im, success);
					}
				}, false, true);
			}
		});
	}

	/**
	 * Same success and failure handling as the nickname login: close the socket on rejection,
	 * otherwise continue with onLoginSuccess.
	 */
	private boolean handleFbLoginSuccess(InboundMessage im, boolean success) throws Exception{
		if (!success) {
			closeWsClient();
			return false;
		}
		onLoginSuccess(im);
		return true;
	}

	
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Applies the orientation through the platform helper when one exists, then saves it under
	 * "orientation" unless the stored value already matches.
	 */
	public void setOrientation(int orientation) {
		if (this.orientation == orientation)
			return;

		this.orientation = orientation;

		if (orientationHelper != null)
			orientationHelper.setOrientation(this.orientation);

		Preferences pref = Gdx.app.getPreferences("setting");
		if (!pref.contains("orientation") || pref.getInteger("orientation") != this.orientation) {
			pref.putInteger("orientation", this.orientation);
			pref.flush();
		}
	}

	/**
	 * Returns the whole seconds left before another invitation to playerId is allowed, or -1 if
	 * none is pending. With a send 12.5 s ago, elapsed is 12 and the result is 30 - 12 = 18; at 30
	 * s or later it returns -1.
	 */
	public int getInvitationRemainSeconds(long playerId) {
		long currentTime				= System.currentTimeMillis();
		Long time						= invitationTimeByPlayerId.get(playerId);

		if (time != null) {
			int elapsed					= (int) ((currentTime - time) / 1000);
			if (elapsed < inviteWaitDuration) {
				return inviteWaitDuration - elapsed;
			}
		}

		return -1;
	}

	/**
	 * Refuses to send while the wait is running. The timestamp is recorded only when the server
	 * answers, so a failed request does not start the wait.
	 */
	public void sendInvitation(final long playerId) throws Exception {
		int RemainSeconds		= getInvitationRemainSeconds(playerId);

		if (RemainSeconds > 0) {
			int elapsed			= inviteWaitDuration - RemainSeconds;
			
			// This message is a fixed string rather than a dic entry, so changing the locale does
			// not translate it.
			ui.alert("Bạn đã gửi lời mời người này cách đây " + elapsed + " giây. Bạn phải đợi " + (RemainSeconds) + " giây nữa mới có thể gửi lời mời tiếp theo.", 0);
			
			return;
		}

		OutboundMessage om	= new OutboundMessage("INVITE_REQ");
		om.writeLong(playerId);
		ws.send(om, new ResponseProcessor() {
			@Override
			public void process(InboundMessage im) {
				invitationTimeByPlayerId.put(playerId, System.currentTimeMillis());
				ui.alert(dic.getString("INVITATION_SENT"), 0);
			}
		}, true, true);
	}

	//language
	public static String getString(String key) {
		// Returns an empty string before create or after dispose; the overloads with arguments
		// below have no such check.
		if (instance == null || instance.dic == null)		return "";
		return instance.dic.getString(key);
	}

	public static String getString(String key, String a) {
		return instance.dic.getString(key, a);
	}

	public static String getString(String key, String a, String b) {
		return instance.dic.getString(key, a, b);
	}
	
	/**
	 * Prints the error, builds a plain-text report with the time, build, platform, nickname,
	 * current place and stack trace, sends it to crash_report.jsp as a URL-escaped query
	 * parameter, and then shows the message in an alert.
	 */
	public static void handleException(Throwable t) {
		t.printStackTrace();

		StringWriter sw	= new StringWriter();
		PrintWriter w	= new PrintWriter(sw);
		
		w.println("Time: " + new Date());
		w.println("Build: " + buildNumber);
		if (instance != null) {
			w.println("Platform: " + instance.platform);
			CPlayer cPlayer = instance.cPlayer;
			if (cPlayer != null) {
				w.println("NickName: " + cPlayer.getNickName());
			}
		}
		
		Place p			= App.getPlace();
		if (p != null)
			w.println("Place: " + p.getPathAsString(0));

		t.printStackTrace(w);

		String url		= instance.getServerHttpURL() + "/crash_report.jsp?result=" + StringEscapeUtil.escapeUrl(sw.toString());
		// A null callback means the report is sent and its result ignored.
		instance.loadUrl(url, null);

		alert(t.getMessage(), 0);
	}


	public static AppDialog alert(String message, int actions) {
		return instance.ui.alert(message, actions);
	}
	
	public static AppDialog confirm(String message, String yes, String no, Callback callback) {
		return instance.ui.confirm(message, yes, no, callback);
	}

	/**
	 * Moves root by the pointer's stage-space offset from where the drag began. Only button 0
	 * starts a drag.
	 */
	public static void applyDragHandler(final Actor dragHandler, final Actor root, final Runnable dragStarted,
			final Runnable dragMoved) {
		dragHandler.addListener(new InputListener() {
			// p1 is the pointer's stage position when the drag began and p2 is root's position at
			// that moment. For example, a start at (100,50) with root at (10,10), dragged to
			// (130,40), moves root to (40,0).
			Vector2 p1, p2;

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (button == 0) {
					p1	= dragHandler.localToStageCoordinates(new Vector2(x, y));
					p2	= new Vector2(root.getX(), root.getY());
				}
				// dragStarted runs for any button, even though only button 0 records a starting
				// point.
				if (dragStarted != null)
					dragStarted.run();

				// Only button 0 returns true, which makes scene2d deliver touchDragged to this listener.
				return button == 0;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				Vector2 p3	= dragHandler.localToStageCoordinates(new Vector2(x, y));
				root.setPosition(p2.x + (p3.x - p1.x), p2.y + (p3.y - p1.y));
				if (dragMoved != null)
					dragMoved.run();
			}
		});
	}

	public static void addClickCallback(Actor actor, Callback callback) {
		instance.ui.addClickCallback(actor, callback);
	}

	public static VisTextButton createTextButton(String text, String styleName, Callback callback) {
		return instance.ui.createTextButton(text, styleName, callback);
	}

	public static Button createHeaderButton(String imageName, Callback callback) {
		// The int is an RGBA8888 tint applied to the icon, drawn on the circular glass backdrop.
		return createImageButton(imageName, 0xb8b4d0ff, "btn_circle_glass", callback);
	}

	/**
	 * Uses the skin's naming convention: name for up, name_hv for hover and name_pr for both
	 * pressed and checked.
	 */
	public static VisTextButton.VisTextButtonStyle createButtonStyle(Skin skin, String name) {
		VisTextButton.VisTextButtonStyle style	= new VisTextButton.VisTextButtonStyle();
		style.up					= skin.getDrawable(name);
		style.over					= skin.getDrawable(name + "_hv");
		style.down					= skin.getDrawable(name + "_pr");
		style.checked				= skin.getDrawable(name + "_pr");
		style.font					= VisUI.getSkin().getFont("b-medium");
		return style;
	}

	public static VisImageButton createImageButton(Drawable drawable, int color, Callback callback) {
		// -1 means no tint. Since -1 equals 0xffffffff, opaque white cannot be requested, but a
		// white tint leaves the image unchanged anyway. Only region and nine-patch drawables are
		// tinted; any other drawable is used as it is.
		if (color != -1) {
			if (drawable instanceof TextureRegionDrawable) {
				drawable = (((TextureRegionDrawable) drawable).tint(new Color(color)));
			} else if (drawable instanceof NinePatchDrawable) {
				drawable = (((NinePatchDrawable) drawable).tint(new Color(color)));
			}
		}

		VisImageButton btn	= new VisImageButton(drawable);
		// Sized to the drawable's minimum size, so the button matches the image with no padding.
		btn.setSize(drawable.getMinWidth(), drawable.getMinHeight());

		addClickCallback(btn, callback);

		return btn;
	}

	public static VisImageButton createImageButton(Skin skin, String name, int color, Callback callback) {
		return createImageButton(skin.getDrawable(name), color, callback);
	}

	public static VisImageButton createImageButton(String name, int color, Callback callback) {
		return createImageButton(VisUI.getSkin(), name, color, callback);
	}

	public static VisImageButton createImageButton(String name, Callback callback) {
		return createImageButton(VisUI.getSkin(), name, -1, callback);
	}

	public static VisImageButton createImageButton(Drawable drawable, int color, Drawable backdrop, Callback callback) {
		if (color != -1) {
			if (drawable instanceof TextureRegionDrawable) {
				drawable = ((TextureRegionDrawable) drawable).tint(new Color(color));
			} else if (drawable instanceof NinePatchDrawable) {
				drawable = ((NinePatchDrawable) drawable).tint(new Color(color));
			}
		}

		VisImageButton btn	= new VisImageButton(drawable);
		// The backdrop becomes the button's up background and sets the size, while the icon
		// drawable is drawn on top of it.
		btn.getStyle().up	= backdrop;
		btn.setSize(backdrop.getMinWidth(), backdrop.getMinHeight());

		addClickCallback(btn, callback);

		return btn;
	}

	public static VisImageButton createImageButton(Skin skin, String name, int color, String backdrop,
			Callback callback) {
		return createImageButton(skin.getDrawable(name), color, skin.getDrawable(backdrop), callback);
	}

	public static VisImageButton createImageButton(String name, int color, String backdrop, Callback callback) {
		return createImageButton(VisUI.getSkin(), name, color, backdrop, callback);
	}

	public static VisImageButton createImageButton(String name, String backdrop, Callback callback) {
		return createImageButton(VisUI.getSkin(), name, -1, backdrop, callback);
	}

	public static VisImageButton createCirclePurpleButton(String name, int color, Callback callback) {
		return createImageButton(VisUI.getSkin(), name, color, "btn_circle_purple", callback);
	}

	public static VisImageButton createCirclePurpleButton(String name, Callback callback) {
		return createImageButton(VisUI.getSkin(), name, -1, "btn_circle_purple", callback);
	}

	public static Cell addIconLabel(Table destTable, String icon, int iconColor, String text, int textColor) {
		return instance.ui.addIconLabel(destTable, icon, iconColor, text, textColor);
	}

	public static Cell addInputControl(Table dest, String label, Actor input) {
		return instance.ui.addInputControl(dest, label, input);
	}

	public static Cell addInputControl(Table dest, String label, Actor input, int width, int height) {
		return instance.ui.addInputControl(dest, label, input, width, height);
	}

	/**
	 * Sends nothing if no socket exists, for example before login.
	 */
	public static void send(OutboundMessage om, ResponseHandler handler, boolean async, boolean high) {
		if (instance.ws != null)
			instance.ws.send(om, handler, async, high);
	}

	public static void playSound(String name) {
		if (instance != null)
			instance.sound.playSound(name);
	}

	public static Place getPlace() {
		return instance.ui.currentPlace;
	}

	public static Stage getStage() {
		return instance.stage;
	}

	public static TextureAtlas getAtlas() {
		return VisUI.getSkin().getAtlas();
	}

	public static UIHelper getUI() {
		return instance.ui;
	}

	public static String getLocale() {
		return instance.locale;
	}

	public static CPlayer getCPlayer() {
		return instance.cPlayer;
	}

	public static Drawable getDrawable(String name) {
		return VisUI.getSkin().getDrawable(name);
	}

	public static Drawable getLevelDrawable(int level) {
		// Clamps the level to the existing images lv_1..lv_30, so 0 uses lv_1 and 45 uses lv_30.
		return getDrawable("lv_" + Math.max(1, Math.min(30, level)));
	}

	public static Texture loadInternalTexture(String name) {
		// Loads from the img folder of the internal assets; the caller owns the returned Texture
		// and must dispose it.
		Texture t	= new Texture(Gdx.files.internal("img/" + name));
		// Set explicitly; the battery-saving filters are set only on the skin atlas and
		// TextureCache pages.
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return t;
	}

	public static void notifyIMReceived(long playerId, String fullName, String message) throws Exception {

		System.out.println("playerId: " + playerId + ", fullName: " + fullName + ", content: " + message);

		// A message that arrives while no IM window exists is only printed.
		IM im = IM.instance;

		if (im != null) {
			im.messageReceived(playerId, fullName, message);
			System.out.println("			im.messageReceived(playerId,fullName,content);\n");
		}
	}

	/**
	 * libGDX Timer runs the task on the render thread after delay seconds; exceptions from r are
	 * not caught here.
	 */
	public static Timer.Task schedule(final Runnable r, float delay) {
		return Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				r.run();
			}
		}, delay);
	}
	
	/**
	 * Unlike the Runnable version, a failing callback is sent to handleException.
	 */
	public static Timer.Task schedule(final Callback callback, float delay) {
		return Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				try {
					callback.call();
				} catch (Exception e) {
					handleException(e);
				}
			}
		}, delay);
	}
	
	/**
	 * Suspends the batch so the shared ShapeRenderer can draw with alpha blending in the batch's
	 * own coordinate space. Every call must be paired with endShape, and the two must not be
	 * nested, because there is only one renderer.
	 */
	public static ShapeRenderer beginShape(Batch batch, ShapeRenderer.ShapeType type) {
		batch.end();

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		ShapeRenderer sr	= instance.sr;
		sr.setProjectionMatrix(batch.getProjectionMatrix());
		sr.setTransformMatrix(batch.getTransformMatrix());

		sr.begin(type);
		return sr;
	}

	/**
	 * Reverses beginShape: finishes the shapes, turns blending off and restarts the batch so that
	 * the caller's drawing can continue.
	 */
	public static void endShape(Batch batch) {
		ShapeRenderer sr	= instance.sr;
		sr.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);

		batch.begin();
	}

	public static SelectBox<SelectBoxItem> createSelectBox(Array<SelectBoxItem> items, Object defaultItem) {
		return instance.ui.createSelectBox(items, defaultItem);
	}


	public ConnectivityHelper getConnectivityHelper() {
		return this.connectivityHelper;
	}
	
	
	////player///////////////////////////////////////////////////////////////////
	public static Button createPlayerButton(final PlayerData cp, String styleName) {
		// The shader reflects the button state with priority disabled, then pressed, then hover,
		// and is reset to the default after drawing so the change does not affect later actors.
		Button btn = new Button(VisUI.getSkin(), styleName) {
			@Override
			public void draw(Batch batch, float parentAlpha) {
				if (this.isDisabled()) {
					batch.setShader(Shader.grayscale);
				} else if (this.isPressed()) {
					batch.setShader(Shader.darken);
				} else if (this.isOver()) {
					batch.setShader(Shader.lighten);
				}

				super.draw(batch, parentAlpha);

				batch.setShader(null);
			}
		};
		Button	btn1		= btn;

		btn1.pad(8, 12, 8, 12);
		btn1.defaults().space(8);

		// The avatar spans both columns, so the gender icon and the clipped name below it share
		// its width.
		btn1.add(instance.tc.createAvatarImage(cp.getAvatar(), getDrawable("player97border"), 6)).width(128).height(128).colspan(2);
				
		btn1.row();
		
		VisImage ic_gender 	= new VisImage(cp.isMale() ? "ic_male" : "ic_female");
		ic_gender.getColor().set(0x00deffff);
		
		VisLabel l_nick		= new VisLabel(cp.getFullName());
		l_nick.getColor().set(cp.isOnline() ? 0xffff33ff : 0xffffffff);
				
		btn1.add(ic_gender).size(24).padRight(4);
		final ClipPane l_clip = new ClipPane(l_nick);
		btn1.add(l_clip).left().growX();
		
		btn1.row();
		
		App.addIconLabel(btn1, "currency" + CURRENCY_CHIP, -1, StringUtil.formatMoney(cp.getChipBalance()), cp.isOnline() ? 0xffff33ff : 0xffffffff).growX();

		btn1.row();
		
		App.addIconLabel(btn1, "currency" + CURRENCY_STAR, -1, StringUtil.formatMoney(cp.getStarBalance()), cp.isOnline() ? 0xffff33ff : 0xffffffff).growX();

		return btn1;
	}

	public static Button createPlayerRowButton(final PlayerData playerData, String styleName) {
		boolean online		= playerData.isOnline();

		Table info			= new VisTable().pad(8);
		info.defaults().space(8);
		
		App.addIconLabel(info, playerData.isMale() ? "ic_male" : "ic_female", 0x00deffff, playerData.getFullName(), online ? 0xffff33ff : 0xffffffff).width(160).left().colspan(3);

		
		info.row();
		
		// Only the balance in the current player's selected currency is shown; a null balance
		// leaves that cell out.
		boolean chipCurrency				= instance.cPlayer.getCurrency() == CURRENCY_CHIP;

		// With a level, the balance has a fixed width of 128 and the score fills the rest of the
		// row. Without a level, the balance itself grows to fill the row.
		if (playerData.getLevel() != null) {
			if (!chipCurrency && playerData.getStarBalance() != null)
				App.addIconLabel(info, "currency" + CURRENCY_STAR, -1, StringUtil.formatMoney(playerData.getStarBalance()), online ? 0xffff33ff : 0xffffffff).width(128);

			if (chipCurrency && playerData.getChipBalance() != null)
				App.addIconLabel(info, "currency" + CURRENCY_CHIP, -1, StringUtil.formatMoney(playerData.getChipBalance()), online ? 0xffff33ff : 0xffffffff).width(128);

			App.addIconLabel(info, "ic_sword", 0x00deffff, String.valueOf(playerData.getScore()), online ? 0xffff33ff : 0xffffffff).growX();
		} else {
			if (!chipCurrency && playerData.getStarBalance() != null)
				App.addIconLabel(info, "currency" + CURRENCY_STAR, -1, StringUtil.formatMoney(playerData.getStarBalance()), online ? 0xffff33ff : 0xffffffff).growX();

			if (chipCurrency && playerData.getChipBalance() != null)
				App.addIconLabel(info, "currency" + CURRENCY_CHIP, -1, StringUtil.formatMoney(playerData.getChipBalance()), online ? 0xffff33ff : 0xffffffff).growX();
		}
		Button btn = new Button(VisUI.getSkin(), styleName) {
			@Override
			public void draw(Batch batch, float parentAlpha) {
				if (this.isDisabled()) {
					batch.setShader(Shader.grayscale);
				} else if (this.isPressed()) {
					batch.setShader(Shader.darken);
				} else if (this.isOver()) {
					batch.setShader(Shader.lighten);
				}

				super.draw(batch, parentAlpha);

				batch.setShader(null);
			}
		};
		Button	btn1	= btn;

		btn1.pad(4, 12, 4, 12).defaults().space(8);

		// The avatar goes through Player.determineAvatar using both the avatar field and the
		// avatar id; the border changes with online status.
		String avatar	= Player.determineAvatar(playerData.getAvatar(), playerData.getAvatarId());
		btn1.add(instance.tc.createAvatarImage(avatar, getDrawable(online ? "player64border_online" : "player64border"), 2)).size(64);
		btn1.add(info).growX();

		if (playerData.getLevel() != null)
			btn1.add(new VisImage(getLevelDrawable(playerData.getLevel())));

		return btn1;
	}
	

	
	/**
	 * Adds a 28x28 badge centred near the button's top-left corner, 12 units below its top edge.
	 * The badge is named so it can be looked up among the button's children.
	 */
	public static VisLabel addButtonTip(Button btn, String name, String val, boolean blinking) {
		final VisLabel l_tip	= new VisLabel(val, "button_tip");
		l_tip.setAlignment(Align.center);
		l_tip.setName(name);
		l_tip.setSize(28, 28);
		l_tip.setPosition(2, btn.getHeight() - 12, Align.center);

		if (blinking) {
			// Loops the alpha between 0.5 and 1 every half second, for as long as the badge
			// exists.
			l_tip.addAction(Actions.forever(Actions.sequence(Actions.alpha(.5f, .5f), Actions.alpha(1, .5f))));
		}

		btn.addActor(l_tip);

		return l_tip;
	}

	public static VisLabel addButtonTip(Button btn, String name, String val) {
		return addButtonTip(btn, name, val, false);
	}

	public static void openCustomizedURI(String uri) throws Exception {
		if (uri.startsWith("vh://")) {
			uri				= uri.substring("vh://".length());

			// These exact names are matched ignoring case; the prefix checks further down are
			// case-sensitive.
			if (uri.equalsIgnoreCase("buyAvatar")) {
				new BuyAvatarCallback().call();
			} else if (uri.equalsIgnoreCase("changePassword")) {
				new ChangePasswordCallback().call();
			} else if (uri.equalsIgnoreCase("recharge")) {
				new ShowMarketCallback("BUY_STAR").call();
			} else if (uri.equalsIgnoreCase("luckyWheel")) {
				new ShowLuckyWheelCallback().call();
			} else if (uri.equalsIgnoreCase("profile")) {
				CPlayerProfileTabbedDialog.show((String) null);
			} else if (uri.equalsIgnoreCase("profile.profile")) {
				CPlayerProfileTabbedDialog.show("PROFILE");
			} else if (uri.equalsIgnoreCase("profile.security")) {
				CPlayerProfileTabbedDialog.show("SECURITY");
			} else if (uri.equalsIgnoreCase("profile.safeBox")) {
				CPlayerProfileTabbedDialog.show("SAFE_BOX");
			} else if (uri.equalsIgnoreCase("profile.store")) {
				CPlayerProfileTabbedDialog.show("STORE");
			} else if (uri.equalsIgnoreCase("profile.history")) {
				CPlayerProfileTabbedDialog.show("HISTORY");
			} else if (uri.equalsIgnoreCase("listFollower")) {
				new ListFollowerCallback().call();
			} else if (uri.equalsIgnoreCase("topRich")) {
				new ShowTopRichCallback().call();
			} else if (uri.equalsIgnoreCase("showHighLowGame")) {
				NakedDialog.show(HighLowBetDialog.class);
			} else if (uri.startsWith("game/") || uri.startsWith("loginGame/")) {
				// vh://game/<path> opens the server's page, vh://loginGame/<path> signs in with a token first.
				new OpenGameUrlCallback(uri.substring(uri.indexOf('/')), uri.startsWith("login")).call();
			} else if (uri.startsWith("Lobby.")) {
				// The number of dots picks the level: "Lobby.z" has none and means zone,
				// "Lobby.z.r" means room, and two or more dots mean table. An empty path is
				// ignored.
				String zonePath	= uri.substring("Lobby.".length());
				if (!zonePath.equals("")) {
					int l		= zonePath.length() - zonePath.replace(".", "").length();
					String level= l == 0 ? "zone" : (l == 1 ? "room" : "table");
					getPlace().findPlace(Lobby.class).navigate(level, zonePath, "", App.MODE_VIEW);
				}
			}

		} else {
			Gdx.net.openURI(uri);
		}
	}

	@SuppressWarnings("rawtypes")
	public static VisDialog showDialog(final VisDialog dialog) {
		// Posted to the render thread so it can be called from network or timer threads. The
		// dialog is returned before it is actually shown.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				dialog.show(getStage());
			}
		});

		return dialog;
	}

	@SuppressWarnings("rawtypes")
	public static NakedDialog showDialog(final NakedDialog dialog) {
		// Same as the VisDialog version, except that a failure while showing goes to
		// handleException.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show(getStage());
				} catch (Exception e) {
					handleException(e);
				}
			}
		});

		return dialog;
	}

	@SuppressWarnings("rawtypes")
	public static ExclusiveDialog showDialog(final ExclusiveDialog dialog) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show(getStage());
				} catch (Exception e) {
					handleException(e);
				}
			}
		});

		return dialog;
	}

	public static void notifyNetworkUnreached() {
		@SuppressWarnings("rawtypes")
		AppDialog d	= new AppDialog(getString("NETWORK_DIALOG"), true) {
			@Override
			protected void createUI(Table ui) {
				// The Wi-Fi button appears only on android; the network settings button is added
				// on every platform.
				if (App.instance.platform.equals("android")) {
					addButton("NETWORK_DIALOG.TURN_ON_WIFI", 1, new Callback() {
						@Override
						public void call() {
							App.instance.getConnectivityHelper().turnOnWifi();
						}
					});
				}
				
				addButton("NETWORK_DIALOG.OPEN_NETWORK_SETTING", 1, 250, new Callback() {
					@Override
					public void call() {
						App.instance.getConnectivityHelper().openNetworkSetting();
					}
				});

				UIHelper.addDialogMessage(ui, App.getString("NETWORK_DIALOG.MESSAGE"), "default");
			}
		};

		showDialog(d);
	}
	
	/**
	 * Puts the socket and the current place into their inactive state while the app is in the
	 * background.
	 */
	@Override
	public void pause() {
		super.pause();

		if (ws != null)
			ws.inactivate();

		Place place = getPlace();
		if (place != null) place.inactivate();
	}

	/**
	 * Reactivates what pause suspended, refreshes the mini-game countdown and reloads every open
	 * NakedDialog that implements DataReloadable.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void resume() {
		super.resume();

		if (ws != null)
			ws.reactivate();

		Place place = getPlace();
		if (place != null) place.reactivate();
		
		MiniGameContainer mgc = FloatAccordion.getInstance(MiniGameContainer.class);
		if (mgc != null) mgc.updateCountdown();
		
		try {
			// Iterates over a copy so a reload that opens or closes dialogs cannot change the map
			// while it is being walked.
			List<NakedDialog> list = new ArrayList<>(NakedDialog.instanceByClass.values());
			for (NakedDialog nd : list) {
				if (nd instanceof DataReloadable) {
					((DataReloadable) nd).reloadData();
				}
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	public static void savePref(String pref, String key, String value) {
		Preferences p = Gdx.app.getPreferences(pref);
		p.putString(key, value);
		p.flush();
	}

	public static String getPref(String pref, String key) {
		Preferences p = Gdx.app.getPreferences(pref);
		// Returns null for a missing key, rather than the empty default that getString would give.
		return p.contains(key) ? p.getString(key) : null;
	}

	/**
	 * The choice is persisted and the filters are set on the textures the app holds, the skin atlas
	 * and TextureCache pages; saving mode magnifies with Nearest.
	 */
	public void turnBatterySavingMode(boolean yes) {
		// The flag and the preference are written on every call, even when the value has not
		// changed.
		this.batterySavingModeOn = yes;
		
		Preferences pref	= Gdx.app.getPreferences("setting");
		pref.putBoolean("batterySavingModeOn", batterySavingModeOn);
		pref.flush();

		Texture.TextureFilter minFilter, magFilter;
		// Minification stays Linear in both modes; only magnification switches between Nearest and
		// Linear.
		if (batterySavingModeOn) {
			minFilter	= Texture.TextureFilter.Linear;
			magFilter	= Texture.TextureFilter.Nearest;
		} else {
			minFilter	= Texture.TextureFilter.Linear;
			magFilter	= Texture.TextureFilter.Linear;
		}
		
		// Until the skin has loaded there is nothing to set; render calls this again once it has.
		if (loaded) {
			for (Texture texture : getAtlas().getTextures()) {
				texture.setFilter(minFilter, magFilter);
			}
			for (Texture texture : tc.getTextures()) {
				texture.setFilter(minFilter, magFilter);
			}
		}
	}
	
	public boolean isInBatterySavingMode() {
		return this.batterySavingModeOn;
	}

	public String getServerDomain() {
		// The tellelor.server system property overrides the host, including any port it contains.
		return System.getProperty("tellelor.server", "gameserver.example");
	}

	public boolean isServerUseSSL() {
		// Encryption is used only when no override is set; an overridden host is reached over
		// plain ws and http.
		return System.getProperty("tellelor.server") == null;
	}
}
