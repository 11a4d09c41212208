/*
 * Plays named sound effects, loading each from sound/<name>.mp3 on its first request and caching
 * it in a locked map for reuse. An enabled flag, read from the "setting" preferences at
 * construction, gates playback, and setEnabled writes changes back to those preferences. dispose
 * releases every cached sound.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoundManager implements Disposable {
    private boolean enabled = true;
    private final Map<String, Sound> sounds = new LinkedHashMap<>();

    public SoundManager() {
        Preferences setting = Gdx.app.getPreferences("setting");
        if (setting.contains("soundEnabled")) {
            enabled = setting.getBoolean("soundEnabled");
        }
    }

    public void playSound(String name) {
        if (!enabled) return;
        Sound sound;
        synchronized (sounds) {
            sound = sounds.get(name);
            if (sound == null) {
                // Loading happens inside the lock, so concurrent requests for the same new name
                // create only one Sound.
                sound = Gdx.audio.newSound(Gdx.files.internal("sound/" + name + ".mp3"));
                sounds.put(name, sound);
            }
        }
        sound.play(1);
    }

    @Override
    public void dispose() {
        synchronized (sounds) {
            for (Sound sound : sounds.values()) {
                sound.dispose();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;

        Preferences setting = Gdx.app.getPreferences("setting");
        // Writes and flushes only when the stored value is missing or differs.
        if (!setting.contains("soundEnabled") || this.enabled != setting.getBoolean("soundEnabled")) {
            setting.putBoolean("soundEnabled", this.enabled);
            setting.flush();
        }
    }
}
