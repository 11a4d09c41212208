/*
 * Runs a two-sided dice betting game in a draggable dialog: the player picks the HIGH or LOW side,
 * types an amount on the nested BetInputDialog keypad, and the choice is sent to the server as an
 * HL_BET.BET message. reloadData asks for HL_BET.GET_DATA and rebuilds the two HighLowBetRecord
 * entries, the dice history strip and the countdowns for the phase the reply reports. The public
 * reset, dice, result, equalizeBetAmount and addDiceHistory methods move the display through a
 * session: betting, then the dice reveal, then the result countdown. A few pieces of state are
 * shared across the code. messageCount blocks bet clicks and keypad input while a popup is
 * animating. betInputDialog is torn down whenever betting can no longer happen. The chosen
 * currency and the open-manually flag are kept in the "HighLow" preferences.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.DataReloadable;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowHighLowHelpCallback;
import com.tellelor.game.callback.ShowHighLowRemoteDataCallback;
import com.tellelor.game.callback.ShowHighLowSessionDetailCallback;
import com.tellelor.game.callback.ShowHighLowStatsCallback;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.DiceActor;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class HighLowBetDialog extends NakedDialog implements DataReloadable {
  /**
   * Visible only while bets are open; its subclass below turns it red and closes any open bet
   * input once five or fewer seconds remain.
   */
  private final DigitalCountdown bigCountdown;
  private final HorizontalGroup diceHistoryPanel = new HorizontalGroup();
  private final DiceActor diceActor = new DiceActor(3);
  /**
   * When checked, dice() shows the result at once under a draggable lid for 8 seconds instead of
   * playing the roll animation; the state is saved on each click.
   */
  private final VisCheckBox openManuallyCheckbox;
  /**
   * HIGH and LOW are used as indexes into records, as the side byte of the bet message and as the
   * winner value in dice().
   */
  public static final byte LOW = 1;
  public static final byte HIGH = 0;
  /**
   * Phase codes as read from the first byte of the GET_DATA reply; reloadData picks which
   * countdown and label to show from them.
   */
  public static final byte PHASE_BET = 1;
  public static final byte PHASE_COMMIT = 2;
  public static final byte PHASE_DICE = 3;
  public static final byte PHASE_RESULT = 4;
  private Texture texture;
  /**
   * There is a single indicator actor, and addDiceHistory moves it into the newest history group.
   * Adding it to a new parent takes it out of the old one, so only the latest entry carries it.
   */
  private final VisImage lastDiceIndicator;
  private VisImage lidImage;
  /**
   * Child of smallCountdown that shows the dice total in place of the countdown label; the code
   * keeps exactly one of the two visible.
   */
  private final VisLabel pointLabel;
  /**
   * Newest history group; its endless pulse is stopped and its scale reset when the next entry
   * arrives.
   */
  private Group lastDiceHistoryActor;
  /**
   * At most one input is open, and it is null when none is. Each place that closes it removes it
   * from the dialog and clears the field.
   */
  private BetInputDialog betInputDialog;
  private VisCheckBox currencyCheckBox;
  private VisImage chatButton;
  private ChatBox chatBox;
  /**
   * messageCount is the number of message or image popups still animating; while it is above zero,
   * bet clicks and keypad entries are ignored. minimumBetAmount comes from each GET_DATA reply.
   */
  private int messageCount = 0, minimumBetAmount = 0;
  /**
   * Extra payout ratio on top of the stake, set from the server as a short divided by 1000. For
   * example, 950 gives 0.95, and a 1000 stake is then shown as +1,950 on a win.
   */
  private float winRate;
  private final VisLabel transIdLabel = new VisLabel("", "b-medium");
  /**
   * Shown after betting closes; scale 0 hides it during PHASE_BET and scale 1 shows it in the
   * later phases.
   */
  private final DigitalCountdown smallCountdown;

  /**
   * Both saved settings, "currency" and "openManually", live in this preferences file.
   */
  private Preferences getPreferences() {
    return Gdx.app.getPreferences("HighLow");
  }

  private String getString(String key) {
    return App.getString("HIGH_LOW_GAME." + key);
  }

  /**
   * Builds the widgets that do not depend on the background texture and sends the first data
   * request. Positions and the texture are set in layoutUI.
   */
  public HighLowBetDialog() {
    int currency = getPreferences().getInteger("currency", App.CURRENCY_STAR);
    boolean openManually = getPreferences().getBoolean("openManually", false);

    // Any stored value other than star or chip falls back to star.
    currency = (currency == App.CURRENCY_STAR || currency == App.CURRENCY_CHIP) ? currency : App.CURRENCY_STAR;

    VisCheckBox.VisCheckBoxStyle openManuallyStyle = new VisCheckBox.VisCheckBoxStyle();
    openManuallyStyle.checked = App.getDrawable("btn_open_manually_pr");
    openManuallyStyle.up = App.getDrawable("btn_open_manually");
    openManuallyStyle.font = VisUI.getSkin().getFont("b-small");
    openManuallyStyle.fontColor = new Color(Color.WHITE);
    openManuallyStyle.checkedFontColor = new Color(0xffcc00ff);
    openManuallyCheckbox = new VisCheckBox(getString("OPEN_MANUALLY"), openManuallyStyle);
    openManuallyCheckbox.setChecked(openManually);
    // The new state is written and flushed on every click, so it survives the dialog being closed.
    App.addClickCallback(openManuallyCheckbox, new Callback() {
      @Override
      public void call() {
        Preferences preference = getPreferences();
        preference.putBoolean("openManually", openManuallyCheckbox.isChecked());
        preference.flush();
      }
    });

    transIdLabel.setSize(198, 36);
    transIdLabel.setAlignment(Align.center);
    lastDiceIndicator = new VisImage(App.getDrawable("last_dice_indicator"));

    lidImage = new VisImage(App.getDrawable("star_lid"));
    lidImage.setVisible(false);
    // The lid drags itself, so in manual mode the player can slide it off the dice before it
    // fades.
    App.applyDragHandler(lidImage, lidImage, null, null);
    VisImage background = new VisImage(App.getDrawable("circle_orange"));
    VisLabel smallCountdownBalnce = new VisLabel("", "impact_b_36");
    smallCountdownBalnce.setSize(background.getWidth(), background.getHeight());
    smallCountdownBalnce.setAlignment(Align.center);
    smallCountdown = new DigitalCountdown(0, background, smallCountdownBalnce);

    pointLabel = new VisLabel("", "impact_b_36");
    pointLabel.setAlignment(Align.center);
    // Centred on the small countdown's origin, so the total sits exactly where the countdown
    // digits would be.
    pointLabel.setPosition(0, 0, Align.center);
    smallCountdown.addActor(pointLabel);

    smallCountdown.setVisible(false);
    pointLabel.setVisible(false);

    final VisCheckBox.VisCheckBoxStyle style = new VisCheckBox.VisCheckBoxStyle();
    style.checked = App.getDrawable("ic_star_l");
    style.up = App.getDrawable("ic_chip_l");
    style.font = VisUI.getSkin().getFont("b-tiny");

    currencyCheckBox = new VisCheckBox("", style);
    // Checked means star and unchecked means chip; every currency choice in this class is derived
    // from this box.
    currencyCheckBox.setChecked(currency == App.CURRENCY_STAR);
    currencyCheckBox.setSize(style.up.getMinWidth(), style.up.getMinHeight());
    App.addClickCallback(currencyCheckBox, new Callback() {
      @Override
      public void call() {
        Preferences preference = getPreferences();
        preference.putInteger("currency", currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP);
        preference.flush();
        // Pool totals and my amounts are per currency, so switching the currency refetches
        // everything.
        reloadData();
      }
    });

    VisLabel bigCountdownLabel = new VisLabel("", "b-xxx-large");
    bigCountdownLabel.setSize(192, 128);
    bigCountdownLabel.setAlignment(Align.center);
    // living records whether the countdown is currently above five seconds. The red colour, the
    // equalizing image and the closing of the input happen only on the tick that crosses from
    // above five down to five or less, so they fire once per session. Because living starts false,
    // a countdown that begins at five or less does nothing here, and reloadData closes the input
    // itself in that case.
    bigCountdown = new DigitalCountdown(0, null, bigCountdownLabel) {
      private boolean living;

      @Override
      protected void setRemainSeconds(long seconds) {
        // betting closes during the last five seconds
        if (seconds <= 5) {
          if (living) {
            living = false;
            label.getColor().set(Color.RED);
            displayImage("highlow_equalizing");

            if (betInputDialog != null) {
              betInputDialog.remove();
              betInputDialog = null;
            }
          }
        } else if (!living) {
          living = true;
          label.getColor().set(Color.WHITE);
        }

        super.setRemainSeconds(seconds);
      }
    };

    bigCountdown.setVisible(false);

    // One record per side, built in index order, so records[HIGH] and records[LOW] are filled
    // before reloadData reads them.
    for (byte i = 0; i < this.records.length; i++) {
      HighLowBetRecord record = records[i] = new HighLowBetRecord(App.getDrawable(i == HIGH ? "h_avatar_l" : "l_avatar_l"), App.getDrawable("yellow_light"));
      record.playerCountLabel.setAlignment(Align.center);
      record.playerCountLabel.setSize(96,32);
      record.totalBetAmountLabel.setAlignment(Align.center);
      record.totalBetAmountLabel.setSize(152,32);
      record.myBetAmountLabel.setAlignment(Align.center);
      record.myBetAmountLabel.setSize(152,32);

      final byte decision = i;

      App.addClickCallback(record.betButton, new Callback() {
        @Override
        public void call() {
          // The button is unchecked at once; promptAmount checks it again only when an input
          // actually opens.
          record.betButton.setChecked(false);

          if (messageCount > 0) {
            return;
          }

          // Uses the same five-second cut-off as the countdown override, so the button rejects
          // clicks at the same moment the input is closed.
          if (bigCountdown.isVisible() && bigCountdown.getRemainSeconds() > 5) {
            CPlayer me = App.getCPlayer();
            long available = currencyCheckBox.isChecked() ? me.getStarAvailableBalance() : me.getChipAvailableBalance();

            if (available < minimumBetAmount) {
              String currencyL10n = App.getString(currencyCheckBox.isChecked() ? "STAR" : "CHIP");
              String message = StringUtil.replaceAll(App.getString("BET_INPUT.BALANCE_NOT_ENOUGH"), "$currency$", currencyL10n);
              displayMessage(message);
              return;
            }

            // only one side may be bet on per session
            for (byte i = 0; i < records.length; i++) {
              // myBetAmount is non-zero only for a side that already holds this player's money.
              // For example, after a bet on HIGH, clicking LOW shows the denial and HIGH can still
              // be raised.
              if (records[i].myBetAmount > 0 && decision != i) {
                displayMessage(App.getString("BET_INPUT.MULTI_SLOT_BET_DENIED"));
                return;
              }
            }

            promptAmount(record, decision);
          } else {
            displayMessage(getString("BET_TIME_PASSED"));
          }
        }
      });
    }

    // Loads the state for the currency restored above.
    reloadData();
  }

  /**
   * A null stage means the dialog was taken off screen. The open input and chat are removed, the
   * chat channel is closed, and the dice actor and background texture are released.
   */
  protected void setStage(Stage stage) {
    super.setStage(stage);

    if (stage == null) {
      if (betInputDialog != null) {
        betInputDialog.remove();
        betInputDialog = null;
      }

      if (chatBox != null) {
        chatBox.remove();
        chatBox.closeChannel();
        chatBox = null;
      }

      diceActor.dispose();
      texture.dispose();
    }
  }

  /**
   * All positions are relative to the dialog origin, because the background is centred on (0,0).
   */
  protected void layoutUI(boolean hitted) {
    texture = App.loadInternalTexture("bg_highlow.png");
    VisImage background = new VisImage(texture);
    // The two runnables passed to the drag handler bring the dialog to the front and refresh the
    // dice actor's viewport, since the dice render against the dialog's position on screen.
    App.applyDragHandler(background, HighLowBetDialog.this,
        new Runnable() {
          @Override
          public void run() {
            toFront();
          }
        }, new Runnable() {
          @Override
          public void run() {
            diceActor.updateLocalViewPort();
          }
        });
    background.setPosition(0, 0, Align.center);

    VisImage header = new VisImage(App.getDrawable("holy_predictions"));
    header.setPosition(0, background.getHeight() / 2 - 190, Align.bottom);

    addToRoot(background, true);
    addToRoot(header, false);

    diceHistoryPanel.space(41);
    diceHistoryPanel.setSize(662, 32);
    diceHistoryPanel.setPosition(44,-248, Align.center);
    addToRoot(diceHistoryPanel, true);

    openManuallyCheckbox.setPosition(-368, -170, Align.center);
    addToRoot(openManuallyCheckbox, true);

    VisImageButton statsIB = App.createImageButton("btn_stats", new ShowHighLowStatsCallback());
    statsIB.setSize(60, 60);
    statsIB.setPosition(380, -220, Align.center);
    addToRoot(statsIB, true);

    LinkedList<Button> buttons = new LinkedList<>();

    buttons.add(App.createImageButton("ic_trophy", new ShowHighLowRemoteDataCallback(this, "LIST_RANK")));
    buttons.add(App.createImageButton("ic_history", new ShowHighLowRemoteDataCallback(this, "LIST_HISTORY")));
    buttons.add(App.createImageButton("ic_help", new ShowHighLowHelpCallback()));

    Drawable functionalTableDrawable = App.getDrawable("bg_functional_table");
    // Spreads the 24-pixel buttons evenly over the drawable's height. For example, a height of 120
    // with 3 buttons gives (120 - 72) / 4 = 12 above, between and below them.
    float pad = (functionalTableDrawable.getMinHeight() - 24 * buttons.size()) / (buttons.size() + 1);
    Table controlPanelTable = new VisTable().background(functionalTableDrawable).pad(pad, 8, pad, 0);
    controlPanelTable.defaults().space(pad);

    for (Button button : buttons) {
      controlPanelTable.add(button).size(24).row();
    }

    controlPanelTable.setSize(functionalTableDrawable.getMinWidth(), functionalTableDrawable.getMinHeight());
    controlPanelTable.setPosition(420, -80, Align.center);
    addToRoot(controlPanelTable, true);

    VisImageButton closeIB = App.createCirclePurpleButton("ic_close", new Callback() {
      @Override
      public void call() {
        hide();
      }
    });
    closeIB.setPosition(background.getWidth() / 2 - 20, background.getHeight() / 2 - 200, Align.center);
    addToRoot(closeIB, true);

    chatButton = new VisImage(App.getDrawable("chat_button"));
    // Rotation 180 means the chat is closed and 0 means it is open; the click handler and
    // updateChatBoxVisibility both read this.
    chatButton.setRotation(180);
    chatButton.setPosition(-360, -250, Align.center);
    App.addClickCallback(chatButton, new Callback() {
      @Override
      public void call() {
        // Flips the arrow and shifts it 16 pixels left when opening, then rebuilds the chat to
        // match.
        if (chatButton.getRotation() == 0) {
          chatButton.setRotation(180);
          chatButton.setPosition(-360, -250, Align.center);
        } else {
          chatButton.setRotation(0);
          chatButton.setPosition(-360 - 16, -250, Align.center);
        }
        updateChatBoxVisibility();
      }
    });
    // A centred origin makes the 180-degree flip turn in place.
    chatButton.setOrigin(Align.center);
    addToRoot(chatButton, true);

    transIdLabel.setPosition(160, 60, Align.center);
    addToRoot(transIdLabel, false);

    bigCountdown.setPosition(0, -70, Align.center);
    addToRoot(bigCountdown, false);

    for (int i = 0; i < records.length; i++) {
      HighLowBetRecord record = records[i];
      float px, x;

      // HIGH sits on the left at negative x and LOW on the right; px places the main widgets and x
      // places the player-count badge further out.
      if (i == HIGH) {
        px = -240;
        x = -351;
      } else {
        px = 240;
        x = 351;
      }

      record.winLightImage.setPosition(px, -20, Align.center);
      record.winLightImage.setVisible(false);
      addToRoot(record.winLightImage, false);

      record.avatarImage.setPosition(px, -18, Align.center);
      addToRoot(record.avatarImage, false);

      record.playerCountImage.setPosition(x, -40, Align.center);
      addToRoot(record.playerCountImage, false);

      record.playerCountLabel.setPosition(x, -70, Align.center);
      addToRoot(record.playerCountLabel, false);

      record.totalBetAmountLabel.setPosition(px, -74, Align.center);
      addToRoot(record.totalBetAmountLabel, false);

      record.betButton.setPosition(px, -125, Align.center);
      addToRoot(record.betButton, true);

      record.myBetAmountLabel.setPosition(px, -171, Align.center);
      addToRoot(record.myBetAmountLabel, false);
    }

    diceActor.setSize(480, 480);
    diceActor.setPosition(0, -72, Align.center);
    addToRoot(diceActor, false);

    // Puts the lid back to its default look and position before it is added.
    resetLid();
    addToRoot(lidImage, true);

    currencyCheckBox.setPosition(-100, 20, Align.center);
    addToRoot(currencyCheckBox, true);

    smallCountdown.setPosition(100, 20, Align.center);
    addToRoot(smallCountdown, false);

    // Places the dialog at a fixed offset from the client's half-width and half-height.
    setPosition(App.clientHW + 160, App.clientHH + 100, Align.center);
  }

  /**
   * Any existing chat is torn down first and its channel closed. A fresh chat is then created only
   * when the button shows the open state, so every toggle builds a new chat.
   */
  private void updateChatBoxVisibility() {
    if (chatBox != null) {
      chatBox.remove();
      chatBox.closeChannel();
      chatBox = null;
    }

    if (chatButton.getRotation() != 0) {
      return;
    }

    try {
      chatBox = new ChatBox((byte) 101);
      chatBox.padTop(16).padBottom(16);
      chatBox.background(App.getDrawable("chat_background"));
      chatBox.setSize(345, 517);
      // Right-aligned just past the left edge of the background texture, so the chat sits outside
      // the dialog art.
      chatBox.setPosition(-texture.getWidth() / 2 - 26, -50, Align.right);
      addToRoot(chatBox, true);
    } catch (Exception ex) {
      App.handleException(ex);
    }
  }

  /**
   * Lowers the larger pool to the smaller one; when they are equal, HIGH is set to the same value.
   * For example, HIGH 3000 and LOW 5000 end with both showing 3000. dice() calls this before an
   * animated reveal.
   */
  public void equalizeBetAmount() {
    if (records[HIGH] != null && records[LOW] != null) {
      if (records[HIGH].totalBetAmount < records[LOW].totalBetAmount) {
        records[LOW].setTotalBetAmount(records[HIGH].totalBetAmount);
      } else {
        records[HIGH].setTotalBetAmount(records[LOW].totalBetAmount);
      }
    }
  }

  private void resetLid() {
    lidImage.setDrawable(App.getDrawable("star_lid"));
    lidImage.setPosition(0, -72, Align.center);
    lidImage.getColor().set(Color.WHITE);
  }

  /**
   * The reply is read strictly in order: phase, open slot, seconds, minimum bet, per-side records,
   * history, three dice, session ref and code, then win rate. The reads here must match the
   * server's write order exactly.
   */
  public void reloadData() {
    try {
      OutboundMessage msg = new OutboundMessage("HL_BET.GET_DATA");
      msg.writeByte((byte) (currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP));
      App.send(msg, new ResponseProcessor() {
        @Override
        public void process(InboundMessage msg) throws Exception {
          final byte phase = msg.readByte();
          final byte slot = msg.readByte();
          final byte seconds = msg.readByte();
          minimumBetAmount = msg.readInt();

          // The records are indexed by loop position, so resultCount must not exceed
          // records.length, which is 2; entry 0 is HIGH and entry 1 is LOW.
          byte resultCount = msg.readByte();
          for (byte i = 0; i < resultCount; i++) {
            HighLowBetRecord record = records[i];
            long totalBetAmount = msg.readLong();
            long committedAmount = msg.readLong();
            long refundAmount = msg.readLong();
            int playerCount = msg.readInt();
            // My bet amount is committed plus refunded, while the label shows only the committed
            // part; slot == i flags the side the server reports as the slot.
            record.set(totalBetAmount, committedAmount + refundAmount, committedAmount, refundAmount, playerCount, phase, slot == i);
          }

          // The strip is rebuilt from the reply each time, and only the last entry gets the pop-in
          // and pulse.
          diceHistoryPanel.clearChildren();
          final byte historyCount = msg.readByte();

          for (byte i = 0; i < historyCount; i++) {
            long sessionRefId = msg.readLong();
            String transactionCode = msg.readAscii();
            int totalByte = msg.readByte();
            addDiceHistory(sessionRefId, transactionCode, totalByte, i == historyCount - 1);
          }

          final byte dice1 = msg.readByte();
          final byte dice2 = msg.readByte();
          final byte dice3 = msg.readByte();
          // The sum fits in a byte for any dice values a byte can hold without overflow, e.g. 6 +
          // 5 + 4 = 15.
          final byte total = (byte) (dice1 + dice2 + dice3);
          final long transactionRef = msg.readLong();
          final String transactionCode = msg.readAscii();
          HighLowBetDialog.this.winRate = msg.readShort() / 1000f;

          transIdLabel.setText("#" + transactionCode);
          // Restores the dice without animation; during betting they are hidden again on the next
          // line.
          dice(transactionRef, transactionCode, (byte) 0, dice1, dice2, dice3, false);
          diceActor.setVisible(phase != PHASE_BET);
          lidImage.setVisible(false);

          // During betting, the big countdown runs and the small one is hidden at scale 0. In
          // PHASE_COMMIT, the small countdown is shown at scale 1 but neither branch below changes
          // its labels.
          if (phase == PHASE_BET) {
            bigCountdown.setVisible(true);
            // Seconds arrive as a byte and are widened to long milliseconds, e.g. 30 becomes
            // 30000.
            bigCountdown.restart(seconds * 1000L);
            System.out.println("XXXX: scale - 0");
            smallCountdown.setScale(0, 0);

            // Covers a reply that lands inside the last five seconds, which the countdown override
            // may not catch.
            if (seconds <= 5 && betInputDialog != null) {
              betInputDialog.remove();
              betInputDialog = null;
            }
          } else {
            bigCountdown.setVisible(false);
            smallCountdown.setScale(1, 1);
            System.out.println("XXXX: scale - 1");

            // PHASE_DICE shows the dice total in the small circle, while PHASE_RESULT shows a
            // running countdown instead.
            if (phase == PHASE_DICE) {
              pointLabel.setVisible(true);
              smallCountdown.getLabel().setVisible(false);
              pointLabel.setText(String.valueOf(total));
            } else if (phase == PHASE_RESULT) {
              pointLabel.setVisible(false);
              smallCountdown.getLabel().setVisible(true);
              smallCountdown.restart(seconds * 1000L);
            }
          }
        }
      }, true, false);
    } catch (Exception ex) {
      App.handleException(ex);
    }
  }

  private final HighLowBetRecord[] records = new HighLowBetRecord[2];

  /**
   * Actors added with touchable false let touches pass through to the widgets beneath them.
   */
  public void addToRoot(Actor actor, boolean touchable) {
    addActor(actor);

    if (!touchable) {
      actor.setTouchable(Touchable.disabled);
    }
  }

  /**
   * Replaces any open input with a new one for this side; index is the side byte later sent to the
   * server.
   */
  private void promptAmount(final HighLowBetRecord record, final byte index) {
    if (betInputDialog != null) {
      betInputDialog.remove();
      betInputDialog = null;
    }

    // The button stays checked while the input is open; each exit path, including remove, unchecks
    // it.
    record.betButton.setChecked(true);
    CPlayer player = App.getCPlayer();
    final int currency = currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP;
    // Starts at 0 and is capped at the selected currency's available balance as read when the
    // input opens.
    betInputDialog = new BetInputDialog(this, 0, currencyCheckBox.isChecked() ? player.getStarAvailableBalance() : player.getChipAvailableBalance(), currency) {
      @Override
      protected void setInputValue(String val) {
        // Keypad presses are dropped while a popup such as the max-exceeded message is still
        // animating.
        if (messageCount > 0) {
          return;
        }

        super.setInputValue(val);
      }

      @Override
      protected void inputValueChanged() {
        // The bet button previews the amount being typed.
        record.setBetButtonText(StringUtil.formatMoney(getInputValue()));
      }

      @Override
      protected void inputCommitted() {
        // The OK handler removes the input before calling this, so when the amount is below the
        // minimum the message is shown and the player has to click the side again.
        if (getInputValue() < minimumBetAmount) {
          String currency = App.getString(currencyCheckBox.isChecked() ? "STAR" : "CHIP");
          String msg = StringUtil.replaceAll(StringUtil.replaceAll(App.getString("BET_INPUT.MUST_EXCEED_MINIMUM"), "$minValue$", StringUtil.formatMoney(minimumBetAmount)), "$currency$", currency);
          displayMessage(msg);
          return;
        }

        try {
          // The payload is currency byte, side byte, then amount as a long; the reply goes to the
          // default handler, and this method does not change the local amounts.
          OutboundMessage msg = new OutboundMessage("HL_BET.BET");
          msg.writeByte((byte) currency);
          msg.writeByte(index);
          msg.writeLong(getInputValue());
          App.send(msg, new DefaultResponseHandler(), true, true);
        } catch (Exception ex) {
          App.handleException(ex);
        }

        record.setBetButtonText("");
        record.betButton.setChecked(false);
      }

      @Override
      protected void inputCancelled() {
        record.setBetButtonText("");
        record.betButton.setChecked(false);
      }

      // Every removal, whether from here, the countdown or promptAmount, resets the bet button's
      // text and checked state.
      @Override
      public boolean remove() {
        record.setBetButtonText("");
        record.betButton.setChecked(false);
        return super.remove();
      }
    };
    betInputDialog.setPosition(0, -192);
    addActor(betInputDialog);
  }

  /**
   * With animate false, the dice are placed instantly, as reloadData needs after a refresh. With
   * animate true, the reveal plays, the win light spins on the winning side and the payout is
   * shown.
   */
  public void dice(final long transactionRef, final String transactionCode, final byte seconds, final byte dice1, final byte dice2, final byte dice3, boolean animate) {
    if (animate) {
      equalizeBetAmount();
    }

    if (betInputDialog != null) {
      betInputDialog.remove();
      betInputDialog = null;
    }

    // Any lid left faded or dragged from a previous session is restored before either path runs.
    resetLid();

    if (!animate) {
      bigCountdown.setVisible(false);
      diceActor.setVisible(true);
      diceActor.dice(false, dice1, dice2, dice3);
    } else {
      final int total = (dice1 + dice2 + dice3);
      float autoRemoveDelay;
      // a total of 10 or less is a win for LOW
      final byte winner = (byte) (total <= 10 ? LOW : HIGH);

      // Manual mode shows the dice at once under the lid and fades the lid out over 1 second after
      // an 8-second wait. After 8 seconds the total replaces the countdown and the history entry
      // is added.
      if (openManuallyCheckbox.isChecked()) {
        autoRemoveDelay = 8;
        bigCountdown.setVisible(false);
        diceActor.setVisible(true);
        diceActor.dice(false, dice1, dice2, dice3);
        lidImage.setVisible(true);
        lidImage.clearActions();
        lidImage.addAction(sequence(delay(8), alpha(0, 1)));

        smallCountdown.setScale(1, 1);
        pointLabel.setVisible(false);
        smallCountdown.getLabel().setVisible(true);
        // This countdown shares the 8-second window with the lid, using the seconds passed in.
        smallCountdown.restart(seconds * 1000L);
        smallCountdown.addAction(sequence(delay(8), run(new Runnable() {
          @Override
          public void run() {
            pointLabel.setVisible(true);
            smallCountdown.getLabel().setVisible(false);
            pointLabel.setText(String.valueOf(total));

            addDiceHistory(transactionRef, transactionCode, total, true);
          }
        })));
      } else {
        // Automatic mode pauses the small countdown and then runs a timeline. At 2.5 s the dice
        // roll with animation and the circle shrinks over 0.5 s. At 5.0 s the total appears and
        // the circle grows back by 5.5 s. At 10.5 s the history entry is added.
        autoRemoveDelay = 4.5f;
        lidImage.setVisible(false);
        smallCountdown.pause();
        smallCountdown.addAction(sequence(delay(2.5f), run(new Runnable() {
          @Override
          public void run() {
            bigCountdown.setVisible(false);
            diceActor.setVisible(true);
            diceActor.dice(true, dice1, dice2, dice3);
          }
        }), scaleTo(0, 0, 0.5f), delay(2), run(new Runnable() {
          @Override
          public void run() {
            pointLabel.setVisible(true);
            smallCountdown.getLabel().setVisible(false);
            pointLabel.setText(String.valueOf(total));
          }
        }), scaleTo(1, 1, 0.5f), delay(5), run(new Runnable() {
          @Override
          public void run() {
            addDiceHistory(transactionRef, transactionCode, total, true);
          }
        })));
      }

      // winner is LOW for totals of 10 or less and HIGH otherwise, so a total of 11 lights the
      // HIGH record.
      final HighLowBetRecord winRecord = records[winner];

      winRecord.winLightImage.clearActions();
      winRecord.winLightImage.setVisible(true);
      // The spin runs until set() shrinks and hides the light at the next reset or reload.
      winRecord.winLightImage.addAction(forever(Actions.rotateBy(360, 1.5f)));

      // After the delay, 8 s in manual mode or 4.5 s in automatic mode, the winning avatar changes
      // and then the earnings popup shows if this player had money committed on that side.
      winRecord.winLightImage.addAction(sequence(delay(autoRemoveDelay), run(new Runnable() {
        @Override
        public void run() {
          winRecord.avatarImage.setDrawable(App.getDrawable(winner == HIGH ? "h_avatar_l_win" : "l_avatar_l_win"));
        }
      }), scaleTo(1, 1, 0.5f), run(new Runnable() {
        @Override
        public void run() {
          if (winRecord.myCommittedAmount > 0) {
            // The payout is the stake times one plus the win rate, truncated by the long cast. For
            // example, 1000 committed at 0.95 shows +1,950.
            String text = "+" + StringUtil.formatMoney((long) (winRecord.myCommittedAmount * (winRate + 1)));
            animateEarned(text);
          }
        }
      })));

      winRecord.winLightImage.setVisible(true);
    }
  }

  /**
   * Switches the small circle from the dice total back to a running countdown of the given
   * seconds.
   */
  public void result(byte seconds) {
    pointLabel.setVisible(false);
    smallCountdown.getLabel().setVisible(true);
    smallCountdown.setScale(1, 1);
    smallCountdown.restart(seconds * 1000L);
  }

  /**
   * Appends one session to the strip. The thumb holds the session ref as its user object and the
   * code as its name, and clicking it opens that session's details.
   */
  public void addDiceHistory(final long transactionRef, final String transactionCode, final int total, boolean animate) {
    if (lastDiceHistoryActor != null) {
      lastDiceHistoryActor.clearActions();
      lastDiceHistoryActor.setScale(1, 1);
      lastDiceHistoryActor = null;
    }

    Array<Actor> dhActors = diceHistoryPanel.getChildren();

    if (dhActors == null) {
      return;
    }

    // Drops the oldest entries until fewer than 15 remain, so the strip holds at most 15 after
    // this add.
    while (dhActors.size >= 15) {
      dhActors.get(0).remove();
    }

    Group group = new Group();
    // Uses the same threshold as dice(): a total above 10 gets the HIGH symbol.
    VisImage historyThumb = new VisImage(App.getDrawable(total > 10 ? "h_symbol_s" : "l_symbol_s"));
    historyThumb.setUserObject(transactionRef);
    historyThumb.setName(transactionCode);
    historyThumb.setPosition(0, 0, Align.center);
    App.addClickCallback(historyThumb, new ShowHighLowSessionDetailCallback(HighLowBetDialog.this, transactionCode));
    lastDiceIndicator.setPosition(0, 0, Align.center);
    group.addActor(lastDiceIndicator);
    group.addActor(historyThumb);

    if (animate) {
      group.setScale(0, 0);
      // Pops in over 0.4 s, then pulses forever until the next add stops it.
      group.addAction(sequence(scaleTo(1, 1, 0.4f), forever(sequence(scaleTo(1.25f, 1.25f, 0.2f), scaleTo(1, 1, 0.2f)))));
    }

    diceHistoryPanel.addActor(group);
    lastDiceHistoryActor = group;
  }

  /**
   * Star when the box is checked, chip otherwise; this matches the byte sent in both messages.
   */
  public int getCurrency() {
    return (byte) (currencyCheckBox.isChecked() ? App.CURRENCY_STAR : App.CURRENCY_CHIP);
  }

  /**
   * dealer must be HIGH or LOW.
   */
  public HighLowBetRecord getRecord(byte dealer) {
    return records[dealer];
  }

  /**
   * Starts a new betting session: the dice are hidden, the big countdown runs from remainMillis
   * and the small circle is hidden. Every record is zeroed, which also hides its win light and
   * restores its normal avatar.
   */
  public void reset(long transactionRef, String transactionCode, long remainMillis, float winRate) {
    transIdLabel.setText("#" + transactionCode);

    diceActor.setVisible(false);
    bigCountdown.setVisible(true);
    bigCountdown.restart(remainMillis);
    smallCountdown.setScale(0, 0);

    for (HighLowBetRecord record : records) {
      record.set(0, 0, 0, 0, 0, PHASE_BET, false);
    }

    this.winRate = winRate;
  }

  /**
   * Each call raises messageCount, and the count drops back about 4 seconds later: 1 s to grow, 2
   * s on screen and 1 s to fade and double in size. The group is then removed.
   */
  public void displayMessage(String message) {
    messageCount++;
    VisLabel label = new VisLabel(message, "b-x-large");
    label.setAlignment(Align.center);
    label.setWrap(true);
    label.setWidth(520);
    label.setHeight(label.getPrefHeight());
    label.setPosition(0, 0, Align.center);
    label.getColor().set(0x9999ccff);
    // The background height follows the wrapped label plus 64 pixels, so longer messages get a
    // taller panel.
    VisImage background = new VisImage("message_bg");
    background.setHeight(label.getHeight() + 64);
    background.setPosition(0, 0, Align.center);
    final Group group = new Group();
    group.setOrigin(Align.center);
    group.addActor(background);
    group.addActor(label);
    group.setPosition(0, -72);
    group.setScale(0, 0);
    addActor(group);
    group.addAction(sequence(scaleTo(0, 0), scaleTo(1, 1, 1), delay(2f),
        parallel(alpha(0, 1), scaleTo(2, 2, 1)), run(new Runnable() {
          @Override
          public void run() {
            messageCount--;
          }
        }), Actions.removeActor()));
  }

  /**
   * Hides the big countdown for 1.5 seconds while the image shows and counts as a popup for that
   * time, so bet clicks are ignored until it is removed.
   */
  public void displayImage(String image) {
    bigCountdown.setVisible(false);
    messageCount++;
    final VisImage visImage = new VisImage(image);
    visImage.setOrigin(Align.center);
    visImage.setPosition(0, -80, Align.center);
    addToRoot(visImage, false);
    visImage.addAction(sequence(delay(1.5f), run(new Runnable() {
      @Override
      public void run() {
        messageCount--;
      }
    }), run(new Runnable() {
      @Override
      public void run() {
        bigCountdown.setVisible(true);
      }
    }), Actions.removeActor()));
  }

  public void animateEarned(String text) {
    animateEarned(text, 0, 0);
  }

  /**
   * The text rises 64 units over 3 seconds, doubling in size and fading to half opacity, then
   * fades out in 0.5 s and removes itself.
   */
  public void animateEarned(String text, float x, float y) {
    Group group = new Group();
    VisLabel label = new VisLabel(text, "b-x-large", new Color(0xffee44ff));
    label.pack();
    label.setPosition(0, 0, Align.center);

    group.addActor(label);
    group.setPosition(x, y);

    float duration = 3;

    group.addAction(sequence(parallel(moveTo(x, y + 64, duration), scaleTo(2, 2, duration), alpha(0.5f, duration)), alpha(0, 0.5f), Actions.removeActor()));

    addActor(group);
  }

  /**
   * Holds one side's widgets and amounts. avatarDrawable is kept so set() can restore the normal
   * avatar after dice() swaps in the win image.
   */
  public static class HighLowBetRecord {
    private final Drawable avatarDrawable;
    public final VisImage playerCountImage;
    public final VisLabel playerCountLabel, totalBetAmountLabel;
    public final VisTextButton betButton;
    public final VisLabel myBetAmountLabel;
    public final VisImage avatarImage, winLightImage;
    /**
     * myBetAmount drives the one-side-per-session check, while myCommittedAmount is the stake used
     * for the payout popup.
     */
    private long totalBetAmount, myBetAmount, myCommittedAmount, myRefundAmount;
    private int playerCount;

    public HighLowBetRecord(Drawable avatarDrawable, Drawable winLightDrawable) {
      this.avatarDrawable = avatarDrawable;
      this.playerCountImage = new VisImage(App.getDrawable("player_highlow"));
      this.playerCountLabel = new VisLabel("", "b-tiny");
      this.playerCountLabel.setColor(new Color(0xebe1dfff));
      this.totalBetAmountLabel = new VisLabel("", "b-medium");
      this.totalBetAmountLabel.setColor(new Color(Color.YELLOW));
      this.betButton = new VisTextButton("", "btn_hl_bet");
      this.myBetAmountLabel = new VisLabel("", "b-medium");
      this.avatarImage = new VisImage(avatarDrawable);
      this.winLightImage = new VisImage(winLightDrawable);
      this.winLightImage.setOrigin(Align.center);
      this.betButton.setSize(181,52);
    }

    public void setMyBetAmount(long myBetAmount) {
      this.myBetAmount = myBetAmount;
      myBetAmountLabel.setText(StringUtil.formatMoney(myBetAmount));
    }

    /**
     * Unlike set(), the label here shows the full bet amount rather than the committed part.
     */
    public void setMyAmount(long myBetAmount, long myCommittedAmount, long myRefundAmount) {
      this.myBetAmount = myBetAmount;
      myBetAmountLabel.setText(StringUtil.formatMoney(myBetAmount));
      this.myCommittedAmount = myCommittedAmount;
      this.myRefundAmount = myRefundAmount;
    }

    public void increaseMyBetAmount(long increment) {
      myBetAmount += increment;
      myBetAmountLabel.setText(StringUtil.formatMoney(myBetAmount));
    }

    public void setBetButtonText(String text) {
      betButton.setText(text);
    }

    public void setPlayerCount(int playerCount) {
      this.playerCount = playerCount;
      playerCountLabel.setText(StringUtil.formatMoney(this.playerCount));
    }

    public void setTotalBetAmount(long totalBetAmount) {
      this.totalBetAmount = totalBetAmount;
      this.totalBetAmountLabel.setText(StringUtil.formatMoney(totalBetAmount));
    }

    /**
     * Replaces all amounts at once. The win light shrinks over 0.5 s and is then hidden with its
     * actions cleared, and the normal avatar is restored.
     */
    public void set(final long totalBetAmount, final long myBetAmount, final long myCommittedAmount, final long myRefundAmount, final int playerCount, final byte phase, final boolean openSlot) {
      this.totalBetAmount = totalBetAmount;
      this.myBetAmount = myBetAmount;
      this.myCommittedAmount = myCommittedAmount;
      this.myRefundAmount = myRefundAmount;
      this.playerCount = playerCount;

      totalBetAmountLabel.setText(StringUtil.formatMoney(totalBetAmount));
      // The label shows only the committed amount, while myBetAmount keeps committed plus
      // refunded.
      myBetAmountLabel.setText(StringUtil.formatMoney(myCommittedAmount));

      playerCountLabel.setText(StringUtil.formatMoney(playerCount));

      winLightImage.addAction(sequence(scaleTo(0, 0, 0.5f), run(new Runnable() {
        @Override
        public void run() {
          winLightImage.clearActions();
          winLightImage.setVisible(false);
        }
      })));

      avatarImage.setDrawable(avatarDrawable);
    }
  }

  /**
   * Keypad with two modes that share one spot: preset amount buttons and a digit pad. CHANGE_MODE
   * switches between them. OK and CANCEL remove the keypad and then call the subclass hooks. Every
   * change passes through setInputValue, which rejects values above maxValue.
   */
  abstract static class BetInputDialog extends Group {
    private boolean inPredefinedInputMode = true;
    private Table predefinedTable = new VisTable(), numberInputTable = new VisTable(), controlButtonTable = new VisTable();
    // -1 is the backspace key, 0 is "all in"
    private long[] predefinedValues = new long[]{500, 1000, 5000, 10000, 50000, -1, 100000, 500000, 1000000, 5000000, 10000000, 0};
    // the empty entry is the backspace key
    private String[] numberInputValues = new String[]{"0", "1", "2", "3", "4", "", "5", "6", "7", "8", "9", "000"};
    private HighLowBetDialog dialog;
    private long inputValue, maxValue;
    private int currency;

    public BetInputDialog(HighLowBetDialog dialog, long inputValue, long maxValue, int currency) {
      this.dialog = dialog;
      this.inputValue = inputValue;
      this.maxValue = maxValue;
      this.currency = currency;

      numberInputTable.setSize(740, 96);
      predefinedTable.setSize(740, 96);
      numberInputTable.defaults().space(4);
      predefinedTable.defaults().space(4);
      controlButtonTable.defaults().space(24);

      // The twelve entries are split in half, giving a row break after the sixth button and six
      // buttons per row.
      for (int i = 0; i < predefinedValues.length; i++) {
        addPredefinedButton(predefinedValues[i]);

        if (i == predefinedValues.length / 2 - 1) {
          predefinedTable.row();
        }
      }

      for (int i = 0; i < numberInputValues.length; i++) {
        addNumberInputButton(numberInputValues[i]);

        if (i == numberInputValues.length / 2 - 1) {
          numberInputTable.row();
        }
      }

      addControlButton("CHANGE_MODE", "btn_blue_large", new Callback() {
        @Override
        public void call() {
          inPredefinedInputMode = !inPredefinedInputMode;
          updateInputMode();
        }
      });

      addControlButton("OK", "btn_green", new Callback() {
        @Override
        public void call() {
          remove();
          inputCommitted();
        }
      });

      addControlButton("CANCEL", "btn_red", new Callback() {
        @Override
        public void call() {
          remove();
          inputCancelled();
        }
      });

      // Both pads share the same spot, and updateInputMode keeps only one of them visible.
      numberInputTable.setPosition(0, -96, Align.top);
      addActor(numberInputTable);

      predefinedTable.setPosition(0, -96, Align.top);
      addActor(predefinedTable);

      controlButtonTable.pack();
      controlButtonTable.setPosition(0, -208, Align.top);
      addActor(controlButtonTable);

      // Applies the starting mode and pushes the initial value to the preview.
      updateInputMode();
      inputValueChanged();
    }

    private VisTextButton addControlButton(String name, String background, Callback callback) {
      VisTextButton button = App.createTextButton(App.getString("BET_INPUT." + name).toUpperCase(), background, callback);
      controlButtonTable.add(button).size(172, 60);
      return button;
    }

    private void updateInputMode() {
      if (inPredefinedInputMode) {
        predefinedTable.setVisible(true);
        numberInputTable.setVisible(false);
      } else {
        predefinedTable.setVisible(false);
        numberInputTable.setVisible(true);
      }
    }

    private VisTextButton addPredefinedButton(final long value) {
      String caption;

      // Captions are shortened with integer division, so 5000 shows as "5K", 10000000 as "10M",
      // 500 as "500" and 0 as "ALL IN"; the negative entry gets the backspace icon instead.
      if (value >= 1000 && value < 1000000) {
        caption = value / 1000 + "K";
      } else if (value >= 1000000) {
        caption = value / 1000000 + "M";
      } else if (value == 0) {
        caption = "ALL IN";
      } else {
        caption = String.valueOf(value);
      }

      VisTextButton button = new VisTextButton(caption, "btn_white_gray");

      if (value < 0) {
        button.getLabelCell().setActor(new VisImage("ic_backspace")).fill(false);
      }

      App.addClickCallback(button, new Callback() {
        @Override
        public void call() {
          // The negative entry resets the amount to 0, the 0 entry sets the whole available
          // balance, and any other entry adds to the current amount. For example, 1000 followed by
          // 5K gives 6000.
          long amount = 0;

          if (value >= 0) {
            if (value == 0) {
              amount = currency == App.CURRENCY_STAR ? App.getCPlayer().getStarAvailableBalance() : App.getCPlayer().getChipAvailableBalance();
            } else {
              amount = inputValue + value;
            }
          }

          setInputValue(String.valueOf(amount));
        }
      });

      predefinedTable.add(button).growX().uniform();
      return button;
    }

    private VisTextButton addNumberInputButton(final String key) {
      VisTextButton button = new VisTextButton(key, "btn_white_gray");

      if (key.isEmpty()) {
        button.getLabelCell().setActor(new VisImage("ic_backspace")).fill(false);
      }

      App.addClickCallback(button, new Callback() {
        @Override
        public void call() {
          // Appends the key to the current digits, so 12 followed by "000" gives 12000 and 0
          // followed by "5" parses to 5. Backspace drops the last digit, and on a single digit it
          // goes to 0.
          final String currentValue = String.valueOf(inputValue);

          if (!key.isEmpty()) {
            setInputValue(currentValue + key);
          } else if (currentValue.length() > 1) {
            setInputValue(currentValue.substring(0, currentValue.length() - 1));
          } else {
            setInputValue("0");
          }
        }
      });

      numberInputTable.add(button).growX().uniform();
      return button;
    }

    public long getInputValue() {
      return inputValue;
    }

    /**
     * A value above maxValue is refused with a message and the previous amount is kept.
     * inputValueChanged runs either way, so the preview always matches the stored value.
     */
    protected void setInputValue(String s) {
      long inputValue = Long.valueOf(s);

      if (inputValue <= maxValue) {
        this.inputValue = inputValue;
      } else {
        String currency = App.getString(this.currency == App.CURRENCY_STAR ? "STAR" : "CHIP");
        String message = StringUtil.replaceAll(StringUtil.replaceAll(App.getString("BET_INPUT.MAX_AMOUNT_EXCEEDED"), "$currency$", currency), "$maxValue$", StringUtil.formatMoney(maxValue));
        dialog.displayMessage(message);
      }

      inputValueChanged();
    }

    /**
     * Called after the keypad has already been removed from the dialog.
     */
    protected abstract void inputCancelled();

    protected abstract void inputCommitted();

    protected abstract void inputValueChanged();
  }
}
