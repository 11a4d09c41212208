package com.tellelor.game;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.desktop.DesktopLauncher;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.Place;
import com.tellelor.server.StandInServer;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The real game, started once for all tests as the launcher starts it, in a window (under Xvfb on CI),
 * pointed at the stand-in server on a free loopback port; and the means to drive it as a player would.
 */
final class Game {

    static StandInServer server;

    /** Starts the stand-in server and the game once, and waits for the login screen. */
    static synchronized void start() throws Exception {
        if (server != null)
            return;
        server = new StandInServer();
        server.start(0);
        System.setProperty("tellelor.server", "127.0.0.1:" + server.getPort());
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.setPreferencesConfig(java.nio.file.Files.createTempDirectory("prefs").toString(),
                Files.FileType.Absolute);
        Thread thread = new Thread(() -> new Lwjgl3Application(DesktopLauncher.createApp(), config), "game");
        thread.setDaemon(true);
        thread.start();
        until(() -> App.instance != null && App.instance.ui != null && shown(Gate.class), 60);
    }

    /** Runs the code on the render thread and returns its result. */
    static <T> T render(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        while (Gdx.app == null)
            Thread.sleep(50);
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the render thread, holds. */
    static void until(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            if (Gdx.app != null && Boolean.TRUE.equals(render(condition)))
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting " + seconds + " s at " + render(() -> {
                    StringBuilder shown = new StringBuilder(String.valueOf(place()));
                    for (Actor actor : App.instance.stage.getRoot().getChildren()) {
                        shown.append(", ").append(actor.getClass().getName());
                        if (actor instanceof Window)
                            find((Window) actor, Label.class, l -> shown.append(" ").append(l.getText()) == null);
                    }
                    return shown.toString();
                }));
            Thread.sleep(100);
        }
    }

    static void until(Callable<Boolean> condition) throws Exception {
        until(condition, 15);
    }

    /** The first actor on the stage of that type that passes the test, or null. */
    static <T extends Actor> T find(Class<T> type, Predicate<T> test) {
        return find(App.instance.stage.getRoot(), type, test);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Actor> T find(Group group, Class<T> type, Predicate<T> test) {
        Array<Actor> children = group.getChildren();
        for (int i = children.size - 1; i >= 0; i--) {
            Actor actor = children.get(i);
            if (type.isInstance(actor) && test.test((T) actor))
                return (T) actor;
            if (actor instanceof Group) {
                T found = find((Group) actor, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** A text button that shows the text of that dictionary key (in any case), or null. */
    static TextButton button(String key) {
        String text = App.getString(key);
        return find(TextButton.class, b -> b.isVisible() && text.equalsIgnoreCase(b.getText().toString()));
    }

    /** The text of the label or button on the stage with that name, or null. */
    static String text(String name) {
        Actor actor = App.instance.stage.getRoot().findActor(name);
        return actor instanceof Label ? ((Label) actor).getText().toString()
                : actor instanceof TextButton ? ((TextButton) actor).getText().toString() : null;
    }

    /** Closes every window, drops the connection and opens the login screen. */
    static void toGate() throws Exception {
        start();
        render(() -> {
            App.instance.closeWsClient();
            new Gate(null).open("fade", null, false);
            return null;
        });
        until(() -> {
            App.instance.ui.closeAllWindow();
            return shown(Gate.class);
        });
    }

    /** A label whose text contains the given text, or null. */
    static Label label(String text) {
        return find(Label.class, l -> l.isVisible() && l.getText().toString().contains(text));
    }

    /** A text field whose placeholder is the text of that dictionary key, or null. */
    static VisTextField field(String key) {
        String text = App.getString(key);
        return find(VisTextField.class, f -> f.isVisible() && text.equals(f.getMessageText()));
    }

    /** Taps the actor in its middle, through the stage's input, as a player's click. */
    static void click(Actor actor) {
        Stage stage = App.instance.stage;
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        stage.stageToScreenCoordinates(p);
        stage.touchDown((int) p.x, (int) p.y, 0, 0);
        stage.touchUp((int) p.x, (int) p.y, 0, 0);
    }

    /** Clicks a field and types the text into it. */
    static void type(VisTextField field, String text) {
        click(field);
        field.setText(text);
        field.setCursorPosition(text.length());
    }

    /**
     * Whether a place of that type is the current one, on the stage, and no longer covered by a
     * window or the input blocker (a HorizontalGroup on the stage root) that its transition raises.
     */
    static boolean shown(Class<? extends Place> type) {
        for (Actor actor : App.instance.stage.getRoot().getChildren()) {
            if (actor instanceof HorizontalGroup || actor instanceof Window)
                return false;
        }
        return type.isInstance(place()) && place().hasUI() && place().getUI().getStage() != null;
    }

    static Place place() {
        return App.getPlace();
    }

    private static java.util.List<String> openedUris;

    /** The URIs the game has asked the desktop to open since the first call; none is opened. */
    static synchronized java.util.List<String> openedUris() throws Exception {
        if (openedUris == null) {
            openedUris = new java.util.concurrent.CopyOnWriteArrayList<>();
            render(() -> Gdx.net = new com.badlogic.gdx.backends.lwjgl3.Lwjgl3Net(new Lwjgl3ApplicationConfiguration()) {
                @Override
                public boolean openURI(String uri) {
                    openedUris.add(uri);
                    return true;
                }
            });
        }
        return openedUris;
    }

    /** From the login screen, logs in by nickname (not remembered) and waits for the lobby. */
    static void logIn(String nick, String password) throws Exception {
        toGate();
        render(() -> {
            type(field("LOGIN_NAME"), nick);
            type(field("PASSWORD"), password);
            find(com.kotcrab.vis.ui.widget.VisCheckBox.class, b -> true).setChecked(false);
            click(button("SIGN_IN"));
            return null;
        });
        until(() -> shown(com.tellelor.game.place.Lobby.class), 20);
    }

    /** Removes the window (alert, dialog) that holds a label with that text; false if none. */
    static boolean dismiss(String text) {
        Label label = label(text);
        Actor actor = label;
        while (actor != null && !(actor instanceof Window))
            actor = actor.getParent();
        return actor != null && actor.remove();
    }

    private static java.util.List<String> sent;

    /** The codes of the requests the game has sent since the first call, from its own "SENT" log lines. */
    static synchronized java.util.List<String> sent() throws Exception {
        if (sent == null) {
            sent = new java.util.concurrent.CopyOnWriteArrayList<>();
            render(() -> {
                com.badlogic.gdx.ApplicationLogger logger = Gdx.app.getApplicationLogger();
                Gdx.app.setApplicationLogger(new com.badlogic.gdx.ApplicationLogger() {
                    public void log(String tag, String message) {
                        if (message.startsWith("SENT "))
                            sent.add(message.substring(5));
                        logger.log(tag, message);
                    }

                    public void log(String tag, String message, Throwable exception) {
                        logger.log(tag, message, exception);
                    }

                    public void error(String tag, String message) {
                        logger.error(tag, message);
                    }

                    public void error(String tag, String message, Throwable exception) {
                        logger.error(tag, message, exception);
                    }

                    public void debug(String tag, String message) {
                        logger.debug(tag, message);
                    }

                    public void debug(String tag, String message, Throwable exception) {
                        logger.debug(tag, message, exception);
                    }
                });
                return null;
            });
        }
        return sent;
    }

    /** How many requests with that code the stand-in has received. */
    static int received(String code) {
        return java.util.Collections.frequency(server.getReceivedCodes(), code);
    }

    /** What the account's transactions since the first n paid as prizes (EVENT). */
    static long prizes(com.tellelor.server.Account a, int n) {
        synchronized (server.getState()) {
            return a.transactions.subList(n, a.transactions.size()).stream()
                    .filter(t -> t.type.equals("EVENT")).mapToLong(t -> t.amount).sum();
        }
    }
}
