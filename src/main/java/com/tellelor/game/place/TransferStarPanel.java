/*
 * Drives a three-step star transfer against the server, with every step using the "TRANSFER"
 * message and a leading step byte. The constructor asks for the received percentage and a notice
 * (step 3), and builds the form only when they arrive; an unverified player gets just a verify
 * prompt. Continue validates the form and sends the recipient, amount and purpose (step 1). On
 * success, contentCell switches to an OTP confirmation view whose transfer button runs this
 * panel's call, which sends the OTP (step 2). When that succeeds, every field is cleared and the
 * main form returns.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.GetOtpCallback;
import com.tellelor.game.callback.ListMerchantCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.StarAmountInputValidator;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.io.IOException;

public class TransferStarPanel extends VisTable implements Callback {

  private VisValidatableTextField fullNameField = new VisValidatableTextField("");
  private VisValidatableTextField reFullNameField = new VisValidatableTextField("");
  private VisValidatableTextField amountField = new VisValidatableTextField("");
  private VisValidatableTextField purposeField = new VisValidatableTextField("");
  /**
   * This is a placeholder; layoutUI replaces it with the label it actually places in the form.
   */
  private VisLabel receivedAmountLabel = new VisLabel("0", new Color(0xfdb668ff));
  private FormValidator validator = new FormValidator(null);

  private VisTable mainInputTable = new VisTable();
  private VisValidatableTextField otpField = new VisValidatableTextField();
  private FormValidator otpValidator = new FormValidator(null);
  /**
   * Fraction of the sent amount that the recipient gets, set once from the server reply before the
   * form is built.
   */
  private float receivedPct;
  /**
   * Holds either the main form or the OTP view. It is set only when layoutUI takes the verified
   * path, and both show methods depend on that.
   */
  private Cell contentCell;

  public TransferStarPanel() throws Exception {
    OutboundMessage message = new OutboundMessage("TRANSFER");
    message.writeByte((byte) 3);
    App.send(message, new ResponseProcessor() {
      @Override
      public void process(InboundMessage message) throws Exception {
        // received percentage
        receivedPct = message.readShort() / 100f;
        // notice
        String notice = message.readString();

        layoutUI(notice);
      }
    }, true, true);
  }

  public void layoutUI(String notice) {
    CPlayer player = App.getCPlayer();
    // Returns before any validator or input control is set up, so no transfer step can be started
    // from this panel.
    if (!player.isVerified()) {
      add(new VisLabel(App.getString("VERIFICATION_REQUIRED"))).row();
      add(App.createTextButton(App.getString("VERIFY"), "btn_blue", new VerifyCallback()))
          .size(560, 60).padTop(16);
      return;
    }
    mainInputTable.defaults().space(24);

    validator.notEmpty(fullNameField, App.getString("REQUIRED"));
    validator.length(fullNameField, 4, 30, App.getString("LENGTH_VIOLATED", "4", "30"));
    validator.custom(reFullNameField, new FormInputValidator(App.getString("CONFIRM_NICKNAME_MISMATCH")) {
      @Override
      protected boolean validate(String input) {
        // Compared against the recipient field's text at validation time, so editing either field
        // changes the outcome.
        return input.equals(fullNameField.getText());
      }
    });

    validator.notEmpty(amountField, App.getString("REQUIRED"));
    validator.custom(amountField, new StarAmountInputValidator());
    // The final true accepts the boundary value, so 10000 passes and 9999 fails.
    validator.valueGreaterThan(amountField, getString("AMOUNT_VIOLATED_TOO_SMALL"), 10000, true);

    validator.notEmpty(purposeField, App.getString("REQUIRED"));

    otpValidator.notEmpty(otpField, App.getString("REQUIRED"));

    Table leftTable = new VisTable();
    leftTable.defaults().space(12);

    addLabel(leftTable, getString("AVAILABLE") + ": [YELLOW]" + StringUtil.formatMoney(player.getStarAvailableBalance()) + "[]").row();
    addInputControl(leftTable, "RECIPIENT", fullNameField).row();
    addInputControl(leftTable, "CONFIRM_RECIPIENT", reFullNameField).row();
    addInputControl(leftTable, "AMOUNT", amountField).row();
    amountField.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        updateExpectedAmount();
      }
    });
    // Rebinds the field to the label actually placed in leftTable, so updateExpectedAmount writes
    // into the visible row.
    receivedAmountLabel = (VisLabel) addLabel(leftTable, "").getActor();
    leftTable.row();
    addInputControl(leftTable, "PURPOSE", purposeField);

    mainInputTable.add(leftTable).width(400).top();

    updateExpectedAmount();

    VisLabel noticeLabel = new VisLabel(notice, "m-medium");
    noticeLabel.setWrap(true);

    // The notice takes the second column of the first row; row() then puts the two buttons
    // beneath, one under each column.
    mainInputTable.add(noticeLabel).width(600).top().padTop(40).row();

    String continueText = getString("CONTINUE");
    mainInputTable.add(App.createTextButton(continueText, "btn_blue", new Callback() {
      @Override
      public void call() throws Exception {
        initTransfer();
      }
    })).size(180, 60);
    // Choosing a merchant fills both recipient fields with the same name, so the confirmation
    // check passes.
    mainInputTable.add(App.createTextButton(getString("MERCHANT"), "btn_blue", new ListMerchantCallback(App.getString("TRANSFER"), new ArgCallback<String>() {
      @Override
      public void call(String argument) {
        setRecipient(argument);
      }
    }))).size(180, 60);

    contentCell = add(mainInputTable);
  }

  private void showMainInputForm() {
    contentCell.setActor(mainInputTable);
  }

  private void showOtpInputForm() {
    CPlayer player = App.getCPlayer();

    // Reached only after step 1 succeeded, and step 1 is sent only after this text passed
    // validation. Example: with 50000 available, 20000 sent and a rate of 0.95, the view shows
    // 30000 remaining and 19000 received.
    long amount = Long.valueOf(amountField.getText());
    long remainAmount = player.getStarAvailableBalance() - amount;
    long receivedAmount = (long) (amount * receivedPct);

    Table confirmOtpTable = new VisTable().top();
    confirmOtpTable.defaults().space(12);
    addLabel(confirmOtpTable,
        getString("REMAIN_AMOUNT") + ": [YELLOW]" + StringUtil.formatMoney(remainAmount) + "[]")
        .left().row();
    addLabel(confirmOtpTable,
        getString("RECIPIENT") + ": [YELLOW]" + fullNameField.getText() + "[]")
        .left().row();
    addLabel(confirmOtpTable,
        getString("RECEIVED_AMOUNT") + ": [YELLOW]" + StringUtil.formatMoney(receivedAmount) + "[]")
        .left().row();
    addLabel(confirmOtpTable,
        getString("PURPOSE") + ": [YELLOW]" + purposeField.getText() + "[]")
        .left().row();

    otpField.setAlignment(Align.center);
    addInputControl(confirmOtpTable, "OTP", otpField).width(520).padTop(12).row();

    VisTable buttonTable = new VisTable();
    buttonTable.defaults().pad(8);
    buttonTable.add(App.createTextButton(App.getString("GET_OTP"), "btn_blue", new GetOtpCallback())).size(220, 60).padTop(32);
    // The panel itself is the callback, so this button runs call for step 2.
    buttonTable.add(App.createTextButton(getString("TRANSFER"), "btn_blue", this)).size(220, 60).padTop(32);
    confirmOtpTable.add(buttonTable).growX();

    contentCell.setActor(confirmOtpTable);
  }

  public void setRecipient(String nickName) {
    fullNameField.setText(nickName);
    reFullNameField.setText(nickName);
  }

  @Override
  public void call() throws Exception {
    // Only the OTP field is checked here, because the main form values were already sent in step
    // 1.
    otpValidator.validate();
    if (otpValidator.isFormInvalid())
      return;

    OutboundMessage message = new OutboundMessage("TRANSFER");
    message.writeByte((byte) 2);
    message.writeAscii(otpField.getText());
    App.send(message, new ResponseHandler() {
      @Override
      public boolean handle(InboundMessage message, boolean success) {
        if (success) {
          // reset form
          fullNameField.setText("");
          reFullNameField.setText("");
          amountField.setText("");
          purposeField.setText("");
          otpField.setText("");

          // Refreshes the received-amount line so it no longer shows the old amount.
          updateExpectedAmount();
          showMainInputForm();
        }
        else {
          try {
            // Error code 1 sends the user back to the main form. Any other code, or an unreadable
            // reply, keeps the OTP view for another try.
            byte errorCode = message.readByte();
            if (errorCode == 1) {
              showMainInputForm();
            }
          }
          catch (Exception e) {
            // suppress exception
          }
        }
        return success;
      }
    }, true, true);
  }

  private void initTransfer() throws IOException {
    validator.validate();
    if (validator.isFormInvalid()) {
      return;
    }

    OutboundMessage message = new OutboundMessage("TRANSFER");
    // The field order (name, amount, currency byte, purpose) is the order the server reads for
    // step 1.
    message.writeByte((byte) 1);
    message.writeString(fullNameField.getText());
    message.writeLong(Long.valueOf(amountField.getText()));
    message.writeByte((byte) App.CURRENCY_STAR);
    message.writeString(purposeField.getText());

    App.send(message, new ResponseHandler() {
      @Override
      public boolean handle(InboundMessage message, boolean success) {
        if (success) {
          showOtpInputForm();
        }
        return success;
      }
    }, true, true);
  }

  public void updateExpectedAmount() {
    String myAmount = amountField.getText();
    String expectedAmount = "";
    try {
      // Empty or non-numeric text makes Long.valueOf throw; the exception is swallowed and the
      // line shows no amount. Example: "20000" at 0.95 gives 19000, since the long cast truncates
      // toward zero.
      expectedAmount = StringUtil.formatMoney((long) (Long.valueOf(myAmount) * receivedPct));
    } catch (Exception e) {
      // suppress exceptions
    }

    String text = getString("RECEIVED_AMOUNT") + ": [YELLOW]" + expectedAmount + "[]";
    receivedAmountLabel.setText(text);
  }

  private Cell addInputControl(Table table, String key, Actor field) {
    String name = getString(key);
    // Text fields get the localized name as hint text instead of a separate label.
    if (field instanceof VisTextField) {
      ((VisTextField)field).setMessageText(name);
    }
    return table.add(field).height(60).growX();
  }

  private Cell addLabel(Table table, String text) {
    VisLabel label = new VisLabel(text, "m-medium");
    label.setWrap(true);
    return table.add(label).growX();
  }

  private String getString(String key) {
    // Every key is looked up under the "TRANSFER." prefix.
    return App.getString("TRANSFER." + key);
  }
}
