/*
 * Builds the pre-login screen, whose left cell swaps between a login form, a registration form and
 * a reset-password form, and whose right cell shows either a dealer image or reset-password
 * instructions. createUI loads the textures, reads any remembered name and password from the
 * "login" preferences and builds every panel up front. layoutUI then creates the two cells, and
 * showSelectedTab fills them according to selectedTab, so createUI must run before layoutUI. The
 * tab buttons only change selectedTab and call showSelectedTab, and close steps back to the login
 * tab before it lets the screen close. Each form submits only after its FormValidator passes.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.LoginCallback;
import com.tellelor.game.callback.ResetPasswordCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.Crypto;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

public class Gate extends Place {
    /**
     * Values for selectedTab. showSelectedTab treats any value other than LOGIN_TAB or SIGN_UP_TAB
     * as the reset-password tab.
     */
    public final static int LOGIN_TAB = 1;
    public final static int SIGN_UP_TAB = 2;
    public final static int RESET_PASSWORD_TAB = 3;

    /**
     * Runs the base teardown first, then disposes the three textures loaded in createUI. Each one
     * is nulled, so a repeated call, or a call made before createUI, skips it.
     */
    @Override public void destroyUI() {
        super.destroyUI();

        if (bgTexture != null) {
            bgTexture.dispose();
            bgTexture = null;
        }

        if (logoTexture != null) {
            logoTexture.dispose();
            logoTexture = null;
        }

        if (dealerTexture != null) {
            dealerTexture.dispose();
            dealerTexture = null;
        }
    }

    @Override public byte getChatChannel() {
        return ChatBox.CHANNEL_WORLD;
    }

    /**
     * Registration form for the sign-up tab, which also serves as its register button's callback,
     * so a click runs call. It opens its own WebSocket through the captcha table and sends
     * REGISTER from that socket's callback.
     */
    private class RegistrationTable extends VisTable implements Callback {
        private VisValidatableTextField nickNameField;
        private VisValidatableTextField referrerField;
        private VisValidatableTextField passwordField;
        private VisValidatableTextField confirmPasswordField;

        /**
         * Built with no button to disable, so the register button stays enabled and call must
         * check isFormInvalid itself.
         */
        private FormValidator validator = new FormValidator(null);
        private CaptchaTable captchaTable;

        private RegistrationTable() {
            background("login_table_background");
            pad(12);
            defaults().space(8);

            nickNameField = new VisValidatableTextField("");
            passwordField = new VisValidatableTextField("");
            confirmPasswordField = new VisValidatableTextField("");
            referrerField = new VisValidatableTextField("");

            nickNameField.setMessageText(App.getString("LOGIN_NAME"));
            referrerField.setMessageText(App.getString("REFERRER"));
            passwordField.setMessageText(App.getString("PASSWORD"));
            passwordField.setPasswordCharacter('*');
            passwordField.setPasswordMode(true);

            confirmPasswordField.setMessageText(App.getString("CONFIRM_PASSWORD"));
            confirmPasswordField.setPasswordCharacter('*');
            confirmPasswordField.setPasswordMode(true);

            validator.notEmpty(nickNameField, App.getString("REQUIRED"));
            // Together with the pattern below, the name must be 4 to 30 ASCII letters, digits or
            // underscores. The * in the pattern lets an empty value pass that rule, leaving the
            // empty case to notEmpty.
            validator.length(nickNameField, 4, 30, App.getString("LENGTH_VIOLATED", "4", "30"));

            validator.custom(nickNameField, new FormInputValidator(App.getString("NOT_USE_SPECIAL_CHARACTER")) {
                @Override protected boolean validate(String value) {
                    return value.matches("[a-zA-Z0-9_]*");
                }
            });

            validator.notEmpty(passwordField, App.getString("REQUIRED"));
            validator.length(passwordField, 6, 30, App.getString("LENGTH_VIOLATED", "6", "30"));

            // All-digit passwords are only accepted when longer than 8 characters
            validator.custom(passwordField, new FormInputValidator(App.getString("WEAK_PASSWORD")) {
                @Override protected boolean validate (String value) {
                    // For example, "12345678" (eight digits) fails, "123456789" passes because it
                    // is longer than 8, and "abc123" passes because it is not all digits.
                    return value.length() > 8 || !value.matches("\\d+");
                }
            });

            validator.custom(confirmPasswordField, new FormInputValidator(App.getString("CONFIRM_PASSWORD_MISMATCH")) {
                @Override protected boolean validate(String value) {
                    // Reads passwordField's current text when the rule runs, so the two values
                    // must match exactly, including case and spaces.
                    return value.equals(passwordField.getText());
                }
            });

            add(nickNameField).growX().row();
            add(passwordField).growX().row();
            add(confirmPasswordField).growX().row();

            // Captcha widget given its own socket lifecycle. openWebSocket closes any previous
            // socket before creating a new one, so at most one is held, and the callback is handed
            // to the WebSocketClient constructor.
            captchaTable = new CaptchaTable(validator, 142, 60, 60) {
                private WebSocketClient ws = null;

                @Override public void openWebSocket(ArgCallback<WebSocketClient> callback) throws Exception {
                    closeWebSocket();
                    ws = new WebSocketClient(App.instance.getServerURL(), callback);
                }

                @Override public void closeWebSocket() {
                    if (ws != null) {
                        ws.pause();
                        ws.close();
                        ws = null;
                    }
                }

                @Override public WebSocketClient getWebSocket() {
                    return ws;
                }
            };

            add(captchaTable).growX().row();

            VisTextButton registerButton = App.createTextButton(App.getString("REGISTER"), "blue_sky", this);
            VisImage addUserIcon = new VisImage("ic_add_user");
            addUserIcon.setPosition(36, 30, Align.center);
            registerButton.addActor(addUserIcon);

            // The referrer field sits below the captcha and has no validation rule, so it may be
            // left empty.
            add(referrerField).growX().row();
            add(registerButton).growX();
        }

        /**
         * Stops if any rule fails. Otherwise it normalises the name, opens a fresh socket and
         * sends REGISTER from the socket callback.
         */
        @Override public void call() throws Exception {
            validator.validate();
            if (validator.isFormInvalid()) return;

            // The name is written back into the field lower-cased and trimmed, so the REGISTER
            // message and the follow-up login use the same value. For example, "Player_1" becomes
            // "player_1".
            nickNameField.setText(nickNameField.getText().toLowerCase().trim());

            try {
                captchaTable.openWebSocket(new ArgCallback<WebSocketClient>() {
                    @Override public void call(WebSocketClient client) throws Exception {
                        // Fields go out in a fixed order that the receiver must read back in the
                        // same order: provider, name, password (via writeString rather than
                        // writeAscii), captcha text, captcha client id, App.instance.imei,
                        // provider again, then referrer.
                        OutboundMessage message = new OutboundMessage("REGISTER");
                        message.writeAscii(App.instance.getProvider());
                        message.writeAscii(nickNameField.getText());
                        message.writeString(passwordField.getText());
                        message.writeAscii(captchaTable.getText());
                        message.writeLong(captchaTable.getClientId());
                        message.writeAscii(App.instance.imei);
                        message.writeAscii(App.instance.getProvider());
                        message.writeAscii(referrerField.getText());

                        client.send(message, new ResponseHandler() {
                            @Override public boolean handle(InboundMessage message, boolean success) throws Exception {
                                // A failed reply refreshes the captcha, so the next attempt is
                                // made with a new one.
                                if (!success) {
                                    captchaTable.updateCaptcha();
                                    return false;
                                }

                                // On success the registration socket is closed, and a login is
                                // started with the new name and password, with remember-me set to
                                // true.
                                captchaTable.closeWebSocket();
                                new LoginCallback(nickNameField.getText(), passwordField.getText(), true).call();
                                return true;
                            }
                        }, true, true);
                    }
                });

            } catch (Exception ex) {
                // Reached when opening the socket throws. The user is alerted and the captcha is
                // refreshed.
                App.alert(App.getString("CONNECT_FAIL"), 0);
                captchaTable.updateCaptcha();
            }
        }
    }
    
    /**
     * Login-tab inputs. The name and password start from any remembered values.
     */
    private VisValidatableTextField loginNameField;
    private VisValidatableTextField accountField;
    private VisTextField passwordField;
    private VisCheckBox rememberMeCheckBox;

    /**
     * Loaded in createUI and owned by this screen; destroyUI disposes them.
     */
    private Texture logoTexture;
    private Texture dealerTexture;
    private Texture bgTexture;
    
    private VisImage logo;
    private VisTable signUpPanel;
    private VisTable loginPanel;
    private VisTable resetPasswordPanel;
    /**
     * Both cells are created in layoutUI and must exist before showSelectedTab runs.
     */
    private Cell loginCell;
    private Cell rightCell;
    private FormValidator validator;
    private FormValidator resetPasswordValidator;
    private Group dealerGroup;
    private VisTable resetPasswordGuide;

    /**
     * Kept across layoutUI calls, so a relayout reopens the last chosen tab.
     */
    private int selectedTab = LOGIN_TAB;

    public Gate(Place place) {
        super("Gate", place);
    }

    /**
     * Removes the base screen's buttons, loads the textures, then builds every panel so that
     * switching tabs later only swaps actors in cells.
     */
    @Override public void createUI() throws Exception {
        super.createUI();
        guideButton.remove();
        chatButton.remove();
        menuButton.remove();
        imButton.remove();
        friendButton.remove();

        bgTexture = App.loadInternalTexture("bg.jpg");
        logoTexture = App.loadInternalTexture("logo.png");
        dealerTexture = App.loadInternalTexture("girl_dealer.png");

        // The background drawable covers the whole bg.jpg texture.
        setBackground(new TextureRegionDrawable(new TextureRegion(bgTexture)));

        String username = "";
        String password = "";
        boolean isRemember = false;

        // Remembered values are read from the "login" preferences, and each stored string is
        // passed through Crypto.decrypt.
        Preferences pref = Gdx.app.getPreferences("login");

        try {
            if (pref.contains("nickName")) username = Crypto.decrypt(pref.getString("nickName"));
            if (pref.contains("password")) password = Crypto.decrypt(pref.getString("password"));

            // The rememberMe flag is read after both decrypts, so if either decrypt throws it
            // stays false. A missing key also gives false.
            isRemember = pref.getBoolean("rememberMe", false);

        } catch (Exception e) {
            // Unreadable stored credentials: start with empty fields
            username = "";
            password = "";
        }

        loginNameField = new VisValidatableTextField(username);
        loginNameField.setMessageText(App.getString("LOGIN_NAME"));

        // Pressing Enter in the password field submits the login. keyTyped cannot throw, so
        // exceptions are passed to App.handleException. A field no longer on the stage submits
        // nothing.
        passwordField = new VisTextField(password);
        passwordField.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override public void keyTyped(VisTextField textField, char c) {
                // Only carriage return or line feed submits; every other typed character returns
                // at once.
                if (c != '\r' && c != '\n') return;

                try {
                    if (textField.getStage() != null) signIn();
                } catch (Exception e) {
                    App.handleException(e);
                }
            }
        });

        passwordField.setMessageText(App.getString("PASSWORD"));
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);

        rememberMeCheckBox = new VisCheckBox(App.getString("REMEMBER_ME"), "remember-me");
        rememberMeCheckBox.setChecked(isRemember);
        rememberMeCheckBox.getLabelCell().padLeft(12);
        rememberMeCheckBox.getStyle().font = VisUI.getSkin().getFont("b-small");

        VisTextButton forgotPasswordButton = App.createTextButton(App.getString("FORGOT_PASSWORD"), "transparent_button", new Callback() {
            @Override public void call() {
                selectedTab = RESET_PASSWORD_TAB;
                showSelectedTab();
            }
        });

        // The login form only requires a name. The password is a plain text field with no rule, so
        // an empty password still reaches LoginCallback.
        validator = new FormValidator(null);
        validator.notEmpty(loginNameField, App.getString("REQUIRED"));

        VisLabel hotlineLabel = new VisLabel(App.getString("HOTLINE"), "b-medium");
        // The hotline text is anchored 280 px left of the right edge and 30 px below the top. The
        // number label starts 10 px past the first label's preferred width: with clientWidth 1280
        // and a 100 px wide label, the label sits at x=1000 and the number at x=1110.
        hotlineLabel.setPosition(App.clientWidth - 280, App.clientHeight - 30, Align.topLeft);
        VisLabel hotlineNumberLabel = new VisLabel(App.instance.hotLineNumber, "b-medium", new Color(0xEA8C02FF));
        hotlineNumberLabel.setPosition(hotlineLabel.getX() + hotlineLabel.getPrefWidth() + 10, App.clientHeight - 30, Align.topLeft);

        ui.addActor(hotlineLabel);
        ui.addActor(hotlineNumberLabel);

        logo = new VisImage(logoTexture);

        {
            dealerGroup = new Group();
            VisImage dealerImage = new VisImage(dealerTexture);
            // Offsets the dealer image inside its group, so the group's position in rightCell
            // decides where the image lands.
            dealerImage.setPosition(150, -50);
            dealerGroup.addActor(dealerImage);
        }

        {
            resetPasswordGuide = new VisTable();
            resetPasswordGuide.padLeft(180).padBottom(200);
            resetPasswordGuide.defaults();

            VisLabel resetPasswordTitleLabel = new VisLabel(App.getString("RESET_PASSWORD").toUpperCase(), "b-x-large");
            resetPasswordGuide.add(resetPasswordTitleLabel).row();

            // The condition and step texts come from App.instance rather than from localized
            // strings.
            VisLabel resetPasswordConditionLabel = new VisLabel(App.instance.resetPasswordCondition,
                VHSkin.createLabelStyle("b-medium").fontColor(new Color(0xFFCC33FF))
            );

            resetPasswordGuide.add(resetPasswordConditionLabel).padTop(45).row();

            VisLabel resetPasswordStepLabel = new VisLabel(App.instance.resetPasswordStep, "b-small");
            resetPasswordGuide.add(resetPasswordStepLabel).padTop(90).left().row();
        }

        {
            loginPanel = new VisTable();
            loginPanel.background(App.getDrawable("login_table_background"));
            loginPanel.pad(18);
            loginPanel.defaults().space(18);

            loginPanel.add(loginNameField).growX().row();
            loginPanel.add(passwordField).growX().row();

            {
                VisTable checkBoxRow = new VisTable();
                checkBoxRow.add(rememberMeCheckBox).padLeft(8);
                checkBoxRow.add(forgotPasswordButton).expand().right();

                loginPanel.add(checkBoxRow).growX().row();
            }

            // The sign-in button and Enter in the password field both go through signIn.
            loginPanel.add(App.createTextButton(App.getString("SIGN_IN"), "yellow", new Callback() {
                @Override public void call() throws Exception {
                    signIn();
                }
            })).growX().row();

            VisTextButton signUpButton = App.createTextButton(App.getString("REGISTER"), "blue_sky", new Callback() {
                @Override public void call() {
                    selectedTab = SIGN_UP_TAB;
                    showSelectedTab();
                }
            });

            VisImage addUserIcon = new VisImage("ic_add_user");
            addUserIcon.setPosition(36, 30, Align.center);
            signUpButton.addActor(addUserIcon);

            // On desktop the register button takes its own full-width row. On other platforms it
            // shares a row with the third-party login button, and uniformX gives the two buttons
            // equal widths.
            if (App.instance.platform.equals("desktop")) {
                loginPanel.add(signUpButton).growX().row();

            } else {
                VisTextButton facebookButton = App.createTextButton("Facebook", "blue_fb", new Callback() {
                    @Override
                    public void call() {
                        App.instance.loginByFacebook();
                    }
                });

                VisImage facebookIcon = new VisImage("fb_icon");
                facebookIcon.setPosition(36, 30, Align.center);
                facebookButton.addActor(facebookIcon);
                facebookButton.getLabelCell().padLeft(24);

                VisTable row = new VisTable();
                row.defaults().uniformX().space(18);
                row.add(facebookButton).growX();
                row.add(signUpButton).growX();

                loginPanel.add(row).growX().row();
            }
        }

        // Built here so that the sign-up tab only needs a cell swap.
        signUpPanel = new RegistrationTable();

        resetPasswordValidator = new FormValidator(null);
        resetPasswordPanel = new VisTable();
        resetPasswordPanel.background(App.getDrawable("login_table_background"));
        resetPasswordPanel.pad(18).defaults().space(28);

        // Pre-filled with the same remembered name as the login field, so a reset can start from
        // the saved account.
        accountField = new VisValidatableTextField(username);
        accountField.setMessageText(App.getString("LOGIN_NAME"));

        resetPasswordValidator.notEmpty(accountField, App.getString("REQUIRED"));

        VisTextButton resetPasswordButton = App.createTextButton(App.getString("RESET_PASSWORD"), "blue_sky", new Callback() {
            @Override public void call() throws Exception {
                resetPassword();
            }
        });

        resetPasswordPanel.add(accountField).growX().row();
        resetPasswordPanel.add(resetPasswordButton).padTop(40).growX();

        FloatAccordion.hideAll();
    }
    
    /**
     * Validates that the name is non-empty, then runs LoginCallback with the name, the password
     * and the current remember-me choice.
     */
    private void signIn() throws Exception {
        validator.validate();
        if (validator.isFormInvalid()) return;
        new LoginCallback(loginNameField.getText(), passwordField.getText(), rememberMeCheckBox.isChecked()).call();
    }

    /**
     * Requires a non-empty account name before handing it to ResetPasswordCallback.
     */
    private void resetPassword() throws Exception {
        resetPasswordValidator.validate();
        if (resetPasswordValidator.isFormInvalid()) return;
        new ResetPasswordCallback(accountField.getText()).call();
    }

    /**
     * Acts as a back step. From the sign-up or reset tab it returns to the login tab and ignores
     * callback and instant; only on the login tab does the base close run.
     */
    @Override public void close(Callback callback, boolean instant) throws Exception {
        if (selectedTab == LOGIN_TAB) {
            super.close(callback, instant);
        } else {
            selectedTab = LOGIN_TAB;
            showSelectedTab();
        }
    }
    
    /**
     * Replaces the actors in both cells. For example, SIGN_UP_TAB puts signUpPanel on the left and
     * dealerGroup on the right, and only RESET_PASSWORD_TAB shows the guide instead of the dealer
     * image.
     */
    private void showSelectedTab() {
        if (selectedTab == LOGIN_TAB) {
            loginCell.setActor(loginPanel);
        } else if (selectedTab == SIGN_UP_TAB) {
            loginCell.setActor(signUpPanel);
        } else {
            loginCell.setActor(resetPasswordPanel);
        }

        rightCell.setActor(selectedTab == RESET_PASSWORD_TAB ? resetPasswordGuide : dealerGroup);
    }

    /**
     * Adds the logo row, then a fixed 456x460 left cell and a 547x460 right cell that also
     * expands. It then adds a build label at the bottom-left and fills the cells for the current
     * tab.
     */
    @Override public void layoutUI(boolean updateRequired) {
        root.add(logo).row();

        loginCell = root.add().size(456, 460);
        rightCell = root.add().size(547, 460).expand();

        VisLabel buildLabel = new VisLabel("build: " + App.buildNumber);
        buildLabel.setPosition(12, 12, Align.bottomLeft);
        ui.addActor(buildLabel);

        showSelectedTab();
    }

    @Override public String getHeadLineChannel() {
        return "Gate";
    }
}
