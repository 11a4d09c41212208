/*
 * Profile editing dialog for the current player, covering gender, birthday and status message,
 * confirmed with the account password. The static show method fetches the player's profile, reads
 * the fields it needs and opens the dialog pre-filled with them. Because the constructor is
 * private, show is the only way to open it. Update runs this dialog's call, which requires a
 * non-empty password and sends the edited values. On reply, it alerts, hides the dialog and runs
 * the callback.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.DatePicker;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpdateProfileDialog extends AppDialog implements Callback {
  private FormValidator validator = new FormValidator(null);

  /**
   * Runs after a successful update. It is called without a null check, so show needs a non-null
   * callback.
   */
  private final Callback callback;
  private SelectBox<SelectBoxItem> genderField;
  private DatePicker birthdayField;
  private VisTextField messageField;
  private VisValidatableTextField passwordField;
  private VisLabel passwordDescLabel;

  private UpdateProfileDialog(Callback callback, String nickName, boolean male, String birthday,
                              String statusMessage) throws ParseException {
    super(App.getString("UPDATE_PROFILE"), false);

    this.callback = callback;

    Array<SelectBoxItem> genders = new Array<SelectBoxItem>();
    // The item values carry the gender: GENDER.1 maps to true and GENDER.0 to false, and call
    // reads that value back as the male flag.
    genders.add(new SelectBoxItem(App.getString("GENDER.1"), true));
    genders.add(new SelectBoxItem(App.getString("GENDER.0"), false));

    genderField = App.createSelectBox(genders, male);

    // Birthdays travel as day/month/year text, and call formats the picker's date with the same
    // pattern when saving.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    birthdayField = new DatePicker();
    // A null or empty birthday leaves the picker unset. Text that does not match the pattern
    // throws a ParseException out of the response processor.
    if (birthday != null && !birthday.isEmpty()) {
      birthdayField.setDate(sdf.parse(birthday));
    }

    messageField = new VisTextField(statusMessage);

    passwordField = new VisValidatableTextField("");
    passwordField.setPasswordCharacter('*');
    passwordField.setPasswordMode(true);
    validator.notEmpty(passwordField, App.getString("REQUIRED"));

    passwordDescLabel = new VisLabel(App.getString("PASSWORD_DESC"), "b-small");

    birthdayField.setMessageText(App.getString("BIRTHDAY"));
    messageField.setMessageText(App.getString("STATUS_MESSAGE"));
  }

  public static void show(final Callback callback) throws Exception {

    OutboundMessage message = new OutboundMessage("PLAYER_PROFILE");
    message.writeLong(App.getCPlayer().getId());
    // The request uses the current player's own id.
    message.writeByte((byte) 15);

    App.send(message, new ResponseProcessor() {
          @Override
          public void process(InboundMessage message) throws Exception {
            // The reply is read in a fixed order, and unused values are still read and dropped to
            // keep positions aligned. Only the name, the gender byte (1 means male), the birthday
            // and the status message are kept.
            message.readAscii();
            String name = message.readString();
            message.readAscii();
            boolean male = message.readByte() == 1;
            String birthday = message.readAscii();
            String statusMessage = message.readString();
            message.readLong();
            message.readLong();
            message.readAscii();
            message.readAscii();
            message.readAscii();

            App.showDialog(new UpdateProfileDialog(callback, name, male, birthday, statusMessage));
          }
        }, true, true
    );
  }

  @Override
  protected void createUI(Table contentTable) {
    App.addInputControl(contentTable, "GENDER", genderField);
    contentTable.row();
    App.addInputControl(contentTable, "BIRTHDAY", birthdayField);
    contentTable.row();
    App.addInputControl(contentTable, "STATUS_MESSAGE", messageField);
    contentTable.row();
    // The password description spans both columns, right-aligned above the password row.
    contentTable.add(passwordDescLabel).align(Align.right).colspan(2).padTop(8).row();
    App.addInputControl(contentTable, "PASSWORD", passwordField);
    addButton("UPDATE", 1, this);
    // The cancel button gets no callback.
    addButton("CANCEL", 0, null);
  }

  @Override
  public void call() throws Exception {
    cancel();
    validator.validate();
    if (validator.isFormInvalid())
      return;
    try {
      // The cast holds because every item was built with a Boolean value in the constructor.
      boolean male = (Boolean) genderField.getSelected().getValue();

      OutboundMessage message = new OutboundMessage("UPDATE_PROFILE");
      message.writeByte((byte) 1);
      message.writeByte((byte) (male ? 1 : 0));
      // Uses the same day/month/year pattern that show parsed, so an unchanged date is sent back
      // in the same form.
      message.writeAscii(StringUtil.format(birthdayField.getDate(), "dd/MM/yyyy"));
      message.writeString(messageField.getText());
      message.writeString(passwordField.getText());
      // The message ends with an empty ASCII field.
      message.writeAscii("");

      App.send(message, new ResponseProcessor() {
        @Override
        public void process(InboundMessage message) throws Exception {
          App.alert(App.getString("UPDATE_PROFILE.COMPLETE"), 0);
          hide();
          callback.call();
        }
      }, true, true);
    } catch (Exception e) {
      // Any exception thrown while building or sending the request goes to App.handleException
      // instead of out of call.
      App.handleException(e);
    }
  }
}
