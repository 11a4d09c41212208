package com.tellelor.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.tellelor.game.desktop.DesktopLauncher;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The game started again in a process of its own, as the launcher starts it, on a preferences
 * directory; once loaded it prints the settings it started with and ends.
 */
final class Restart {

    /** Starts the game in a new process on that preferences directory; returns what it printed. */
    static String run(File prefsDir, String server) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dtellelor.server=" + server,
                Restart.class.getName(), prefsDir.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor(60, TimeUnit.SECONDS);
        return out;
    }

    public static void main(String[] args) {
        final App app = DesktopLauncher.createApp();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(640, 360);
        config.setPreferencesConfig(args[0], Files.FileType.Absolute);
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                app.create();
            }

            @Override
            public void resize(int width, int height) {
                app.resize(width, height);
            }

            @Override
            public void render() {
                app.render();
                if (app.loaded) {
                    System.out.println("STARTED locale=" + app.locale + " sound=" + app.sound.isEnabled()
                            + " batterySaving=" + app.isInBatterySavingMode()
                            + " magFilter=" + App.getAtlas().getTextures().first().getMagFilter()
                            + " SETTING=" + App.getString("SETTING"));
                    System.exit(0);
                }
            }
        }, config);
    }
}
