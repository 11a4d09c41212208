/*
 * Extends the stock Skin so UI images can be replaced by loose PNG files in a "../../../ui"
 * folder, relative to the working directory, when such files exist. Texture regions added under a
 * name with a matching PNG are replaced by that file. Drawable lookups prefer a matching
 * nine-patch file and fall back to a plain PNG when the atlas has no such name. Loaded drawables
 * are cached by name, and fonts and one dialog background are adjusted after the JSON is loaded.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.tellelor.game.UIHelper;
import com.kotcrab.vis.ui.VisUI;

import java.util.HashMap;
import java.util.Map;

public class VHSkin extends Skin {
    /**
     * Skin's constructor calls add before this field is set, so add must not use it.
     */
    private final Map<String, Drawable> drawableCache = new HashMap<> ();

    public VHSkin (final AssetManager assetManager) {
        // The atlas must already be loaded by the asset manager before the skin is built.
        super (assetManager.get ("skin/ui.atlas", TextureAtlas.class));
        load (Gdx.files.internal ("skin/ui.json"));
        // Both calls return the same cached drawable, so both minimums apply to one instance.
        getDrawable ("dialog_titled").setMinWidth (560);
        getDrawable ("dialog_titled").setMinHeight (280);

        // Shrinks each font's ascent to 80%, which reduces the space above the first line of text.
        for (Object f : getAll (BitmapFont.class).values ())
            ((BitmapFont) f).getData ().ascent *= 0.8;
    }

    /**
     * Copies the style from the VisUI skin, not from this instance, so changes through the fluent
     * setters do not alter the shared style.
     */
    public static LabelStyle createLabelStyle (final String style) {
        return new LabelStyle (VisUI.getSkin ().get (
            style, Label.LabelStyle.class
        ));
    }

    @Override
    public void add (
        final String name, Object resource, final Class type
    ) {
        // Only texture regions can be replaced. The loaded Texture is also registered under name +
        // ".png", so the skin disposes it along with its other resources.
        if (type == TextureRegion.class) {
            FileHandle baseDir = new FileHandle ("../../../ui");
            FileHandle tex = baseDir.child (name + ".png");
            if (tex.exists ()) {
                Texture t = new Texture (tex);
                t.setFilter (
                    Texture.TextureFilter.Linear, Texture.TextureFilter.Linear
                );
                resource = new TextureRegion (t);
                super.add (name + ".png", t, Texture.class);
            }
        }
        super.add (name, resource, type);
    }

    @Override
    public Drawable getDrawable (final String name) {
        Drawable result = drawableCache.get (name);
        if (result != null) return result;

        Texture t;
        FileHandle baseDir = new FileHandle ("../../../ui");

        // A nine-patch file takes priority over both the atlas entry and a plain PNG of the same
        // name.
        FileHandle patch = baseDir.child (name + ".9.png");
        if (patch.exists ()) {
            t = new Texture (patch);
            t.setFilter (
                Texture.TextureFilter.Linear, Texture.TextureFilter.Linear
            );
            super.add (name + ".9.png", t, Texture.class);
            NinePatch p = UIHelper.loadImageAsNinePatch (t);
            result = new NinePatchDrawable (p);
        } else {
            try {
                result = super.getDrawable (name);
            } catch (Exception e) {
                FileHandle tex = baseDir.child (name + ".png");
                // When neither the atlas nor a loose PNG has the name, the original lookup failure
                // is rethrown.
                if (!tex.exists ()) throw e;
                t = new Texture (tex);
                t.setFilter (
                    Texture.TextureFilter.Linear, Texture.TextureFilter.Linear
                );
                super.add (name + ".png", t, Texture.class);
                TextureRegion tr = new TextureRegion (t);
                result = new TextureRegionDrawable (tr);
            }
        }

        // Every result is cached, so each file is loaded into a texture only once per name.
        drawableCache.put (name, result);
        return result;
    }

    /**
     * Setters return this so a style can be built in one chained expression.
     */
    public static class LabelStyle extends Label.LabelStyle {
        public LabelStyle () { super (); }
        public LabelStyle (Label.LabelStyle old) { super (old); }
        public LabelStyle background (final Drawable background) {
            this.background = background;
            return this;
        }
        public LabelStyle fontColor (final Color fontColor) {
            this.fontColor = fontColor;
            return this;
        }
        public LabelStyle font (final BitmapFont font) {
            this.font = font;
            return this;
        }
    }
}
