/*
 * Starts the game on desktop: main opens a 1280 by 720 lwjgl3 window and runs the App that
 * createApp builds. createApp hands App its desktop platform services in constructor order: a
 * network check over the local interfaces, no-op wifi, settings and orientation calls, a
 * DesktopGoogleAuthenticator, and a text prompt shown as a VisUI dialog on App's stage.
 */
package com.tellelor.game.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.App;
import com.tellelor.game.ConnectivityHelper;
import com.tellelor.game.OrientationHelper;
import com.tellelor.game.TextInputHelper;
import com.tellelor.game.callback.ArgCallback;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Starts the desktop game in an lwjgl3 window.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Tellelor");
        config.setWindowedMode(1280, 720);
        // The lwjgl3 application runs its loop inside this constructor, so main returns only once
        // the window is closed.
        new Lwjgl3Application(createApp(), config);
    }

    public static App createApp() {
        return new App(new ConnectivityHelper() {
            @Override
            public boolean isNetworkConnected() {
                try {
                    // The first interface that is up gives true; a failure while listing, such as
                    // a null enumeration when the machine has no interfaces, gives false.
                    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (ni.isUp())
                            return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }

            @Override
            public void turnOnWifi() {
                // The desktop leaves its network to the system.
            }

            @Override
            public void openNetworkSetting() {
                // The desktop leaves its network to the system.
            }
        }, new OrientationHelper() {
            @Override
            public void setOrientation(int orientation) {
                // A desktop window keeps the shape the player gives it.
            }
        }, new DesktopGoogleAuthenticator(), new TextInputHelper() {
            @Override
            public void prompt(String title, String text, boolean password, final ArgCallback<String> callback) {
                final VisTextField field = new VisTextField(text);
                field.setPasswordMode(password);
                field.setPasswordCharacter('*');
                // result receives the object passed to button() below: true for OK, false for
                // CANCEL.
                VisDialog dialog = new VisDialog(title) {
                    @Override
                    protected void result(Object entered) {
                        // Only OK hands the text on; cancelling leaves the callback uncalled.
                        if (Boolean.TRUE.equals(entered)) {
                            try {
                                callback.call(field.getText());
                            } catch (Exception e) {
                                // An exception thrown by the callback goes to App.handleException
                                // instead of out of the dialog's listener.
                                App.handleException(e);
                            }
                        }
                    }
                };
                dialog.getContentTable().add(field).width(400).pad(20);
                dialog.button(App.getString("OK"), true);
                dialog.button(App.getString("CANCEL"), false);
                dialog.show(App.instance.stage);
                // Focus is set after show so typed keys reach the field at once.
                App.instance.stage.setKeyboardFocus(field);
            }
        }, "desktop");
    }
}
