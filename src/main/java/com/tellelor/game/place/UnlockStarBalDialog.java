/*
 * Dialog that asks for an OTP and then asks the server to unlock a given star amount. The
 * available, locked and requested amounts are shown exactly as passed to the constructor; only the
 * nickname is read from the current player. The unlock button runs this dialog's call, which
 * checks that the OTP is not empty and sends the amount with the OTP. On reply, it shows a
 * completion alert, hides the dialog and runs the optional callback.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class UnlockStarBalDialog extends AppDialog implements Callback {

  private VisValidatableTextField otpField = new VisValidatableTextField();
  private FormValidator validator = new FormValidator(null);
  private Callback unlockedCallback;
  private long amount;
  private long available;
  private long locked;

  /**
   * Only amount is sent to the server; available and locked are just displayed.
   */
  public UnlockStarBalDialog(long available, long locked, long amount, Callback unlockedCallback) {
    super(App.getString("UNLOCK_STAR_BAL"), false);

    this.unlockedCallback = unlockedCallback;
    this.available = available;
    this.locked = locked;
    this.amount = amount;

    validator.notEmpty(otpField, App.getString("REQUIRED"));
  }

  @Override
  protected void createUI(Table rootTable) {
    CPlayer player = App.getCPlayer();
    VisLabel nickNameLabel = new VisLabel(getString("NICK_NAME") + ": " + player.getNickName());
    VisLabel availableAmountLabel = new VisLabel(getString("STAR_BAL") + ": " + StringUtil.formatMoney(available));
    VisLabel lockedAmountLabel = new VisLabel(getString("LOCKED_STAR_BAL") + ": " + StringUtil.formatMoney(locked));
    VisLabel amountLabel = new VisLabel(getString("AMOUNT") + ": " + StringUtil.formatMoney(amount));

    VisTable content = new VisTable();
    content.defaults().space(12);
    content.add(nickNameLabel).left().row();
    content.add(availableAmountLabel).left().row();
    content.add(lockedAmountLabel).left().row();
    content.add(amountLabel).left().row();
    rootTable.add(content).row();

    otpField.setMessageText(getString("OTP"));
    rootTable.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).size(480, 60).padTop(16).row();
    rootTable.add(otpField).size(480, 60).padTop(16).row();

    // The dialog itself is the button's callback, so pressing it runs call.
    addButton("UNLOCK_STAR_BAL.UPDATE", 1, this);
  }

  private Cell addLabel(Table table, String text) {
    return table.add(new VisLabel(text, "m-medium"));
  }

  @Override
  public void call() throws Exception {
    cancel();
    validator.validate();
    if (validator.isFormInvalid())
      return;

    OutboundMessage message = new OutboundMessage("UNLOCK_STAR_BAL");
    // The amount goes first, followed by the OTP as ASCII.
    message.writeLong(amount);
    message.writeAscii(otpField.getText());
    App.send(message, new ResponseProcessor() {
      @Override
      public void process(InboundMessage message) throws Exception {
        // The "<%p>" placeholder in the completion text is replaced with the formatted unlocked
        // amount.
        App.alert(StringUtil.replaceAll(getString("COMPLETED"), "<%p>", StringUtil.formatMoney(amount)), 0);
        hide();
        // A null callback is allowed and is simply skipped.
        if (unlockedCallback != null) {
          unlockedCallback.call();
        }
      }
    }, true, true);
  }

  private static String getString(String key) {
    // Keys are looked up under the "UNLOCK_STAR_BAL." prefix.
    return App.getString("UNLOCK_STAR_BAL." + key);
  }
}
