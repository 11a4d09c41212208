/*
 * Keeps one growing texture atlas for images from bundled files and from the network, so each is
 * decoded and packed only once and later lookups get the same region. Every image goes through
 * cacheTexture, which may scale it, may cut it to an ellipse, and packs it into the shared packer,
 * with the packer itself as the lock around the atlas. Remote loads fetch on the scheduler, then
 * build textures on the render thread. The results reach callers through a callback, which the
 * image helpers use to swap a placeholder for the loaded drawable. Keys that failed are remembered
 * and get the app's error region.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectSet;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.drawable.DrawableFactory;
import com.tellelor.game.drawable.PlayerAvatarDrawable;
import com.tellelor.util.RemoteContentUtil;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.HashSet;
import java.util.Set;

public class TextureCache implements Disposable {
    /**
     * Pages are 2048×2048 RGBA8888 with 1 pixel of padding and no border duplication; the packer
     * adds pages as they fill.
     */
    private final PixmapPacker packer
        = new PixmapPacker (2048, 2048, Pixmap.Format.RGBA8888, 1, false);
    /**
     * Regions are named by keys with an "I" (bundled file) or "E" (url) prefix, so the two sources
     * never share a name.
     */
    private final TextureAtlas incrementalAtlas = new TextureAtlas();
    /**
     * Once a key is here, it is answered with the error region at once and never loaded again.
     */
    private final Set<String> errorRegions = new HashSet<>();

    private TextureRegion cacheTexture (
        final String name, Pixmap pixmap, int w, int h, boolean clip
    ) {
        Pixmap original = pixmap;
        // Clipping always forces a resize to exactly w×h; without clipping an image is only
        // shrunk, never enlarged. For example, with w=h=128, a 300×200 image becomes 128×128
        // (stretched, ignoring aspect) and a 100×100 one stays as it is. A zero w or h turns
        // scaling off.
        boolean rescale = w > 0 && h > 0
            && (clip || pixmap.getWidth() > w || pixmap.getHeight() > h);
        if (rescale) {
            pixmap = new Pixmap (
                w, h, clip ? Pixmap.Format.RGBA8888 : pixmap.getFormat ()
            );
            pixmap.drawPixmap (
                original,
                0, 0, original.getWidth (), original.getHeight (),
                0, 0, pixmap.getWidth (), pixmap.getHeight ()
            );
            original.dispose ();
            if (clip) clipPixmap (pixmap);
        }

        // The packer copies the pixels into its page, so the pixmap can be disposed right after.
        // Callers look up the key first, so each name is packed once.
        packer.pack (name, pixmap);
        pixmap.dispose ();
        // Uploads the changed pages to the GPU and adds new regions to the atlas, without mipmaps.
        // It must run on the render thread.
        packer.updateTextureAtlas (
            incrementalAtlas,
            Texture.TextureFilter.Linear, Texture.TextureFilter.Linear,
            false
        );
        return incrementalAtlas.findRegion (name);
    }

    private static void clipPixmap (Pixmap pixmap) {
        // With blending on, drawing a pixel with alpha 0 would leave the old pixel unchanged; None
        // writes the transparent value directly.
        pixmap.setBlending (Pixmap.Blending.None);
        int w = pixmap.getWidth (), h = pixmap.getHeight ();
        int w2 = w / 2, h2 = h / 2;
        // In libGDX the ellipse is centred at (w/2, h/2) with full width w and height h, so it
        // fills the pixmap.
        Ellipse e = new Ellipse (w2, h2, w, h);
        // Only the top-left quadrant is scanned; each pixel is tested through its mirror in the
        // bottom-right quadrant and cleared in all four quadrants. For 128×128, (0,0) mirrors to
        // (127,127), which lies outside the ellipse, so all four corners go transparent. With an
        // odd size, the middle row and column are never cleared.
        for (int y = 0; y < h2; y++)
        for (int x = 0; x < w2; x++) {
            int invX = w - x - 1;
            int invY = h - y - 1;
            if (!e.contains (invX, invY)) {
                pixmap.drawPixel (x, y, 0);
                pixmap.drawPixel (x, invY, 0);
                pixmap.drawPixel (invX, y, 0);
                pixmap.drawPixel (invX, invY, 0);
            }
        }
    }

    public TextureRegion getInternal (final String path) {
        String key = "I" + path;
        synchronized (packer) {
            if (errorRegions.contains (key))
                return App.getAtlas ().findRegion ("error");
            TextureAtlas.AtlasRegion r
                = incrementalAtlas.findRegion (key);
            if (r != null) return r;
            // A missing or unreadable file is not turned into the error region here; the Pixmap
            // constructor's exception reaches the caller.
            Pixmap image = new Pixmap (Gdx.files.internal ("img/" + path));
            return cacheTexture (key, image, 0, 0, false);
        }
    }

    public interface TextureCallback {
        void done (final TextureRegion t);
    }

    /**
     * The callback runs at once, on the calling thread, for cache hits, known failures and an
     * empty url. Otherwise it runs later on the render thread. w, h and clip only matter the first
     * time a key is loaded.
     */
    public void getExternal (
        final String url, final TextureCallback callback,
        final int w, final int h, final boolean clip
    ) {
        // A null and an empty url share the key "E", which ends up in errorRegions.
        final String key = "E" + StringUtil.nvl (url, "");
        synchronized (packer) {
            if (errorRegions.contains (key)) {
                callback.done (App.getAtlas ().findRegion ("error"));
                return;
            }
            TextureAtlas.AtlasRegion r
                = incrementalAtlas.findRegion (key);
            if (r != null) { callback.done (r); return; }
        }
        if (url == null || url.isEmpty ()) {
            putErrorTexture (url, key, callback);
            return;
        }
        App.instance.scheduler.execute (new Runnable () {
            @Override
            public void run () {
                String correctedUrl = url.trim ();
                try {
                    if (correctedUrl.substring (0, 2).equals ("//"))
                        correctedUrl = "http:" + correctedUrl;
                    if (!correctedUrl.substring (0, 4).equals ("http"))
                        correctedUrl = App.getUI ().cdn + correctedUrl;
                    RemoteContentUtil.getContent (
                        correctedUrl, new ArgCallback<byte[]> () {
                            @Override
                            public void call (final byte[] content) {
                                // Building textures needs the GL context, so the downloaded bytes
                                // are handed to the render thread.
                                Gdx.app.postRunnable (new Runnable () {
                                    @Override
                                    public void run () {
                                        if (content == null) {
                                            putErrorTexture (
                                                url, key, callback
                                            );
                                            return;
                                        }

                                        TextureRegion r;
                                        synchronized (packer) {
                                        synchronized (packer) {
                                            // Another request for the same url may have finished
                                            // while this one was downloading; checking again
                                            // reuses its region instead of packing the name twice.
                                            r = incrementalAtlas.findRegion (
                                                key
                                            );
                                            if (r == null) {
                                                try {
                                                    r = cacheTexture (key,
                                                        new Pixmap (
                                                            content, 0,
                                                            content.length
                                                        ), w, h, clip
                                                    );
                                                } catch (Exception e) {
                                                    Gdx.app.log (
                                                        "TC", "Create region "
                                                        + key + " failed"
                                                    );
                                                    e.printStackTrace ();
                                                    putErrorTexture (
                                                        url, key, callback
                                                    );
                                                    return;
                                                }
                                            }
                                        }}
                                        // The callback runs outside the lock, so it can ask the
                                        // cache for more images.
                                        callback.done (r);
                                    }
                                });
                            }
                        }
                    );
                } catch (final Exception e) {
                    e.printStackTrace ();
                    Gdx.app.postRunnable (new Runnable () {
                        @Override
                        public void run () {
                            putErrorTexture (url, key, callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Besides logging, this makes the failure permanent for the key, so later requests for that
     * url do not retry.
     */
    private void putErrorTexture (
        final String url, final String key, final TextureCallback callback
    ) {
        Gdx.app.log ("TC", "Loading image " + url + " failed");
        errorRegions.add (key);
        callback.done (App.getAtlas ().findRegion ("error"));
    }

    public VisImage createExternalImage (
        final String url, final DrawableFactory factory,
        final int w, final int h
    ) {
        return createExternalImage (url, factory, w, h, false);
    }

    public VisImage createExternalImage (
        final String url, final DrawableFactory factory,
        final int w, final int h, boolean clip
    ) {
        return createExternalImage (url, factory, w, h, w, h, clip);
    }

    /**
     * w and h set the pixel size of the cached image, while pw and ph fix the layout size reported
     * by the widget whatever drawable it shows. It shows the "empty" region until the load
     * completes.
     */
    public VisImage createExternalImage (
        final String url, final DrawableFactory factory,
        final int w, final int h, final int pw, final int ph, boolean clip
    ) {
        final VisImage image = new VisImage (
            App.getAtlas ().findRegion ("empty")
        ) {
            @Override
            public float getPrefWidth () {
                return pw;
            }

            @Override
            public float getPrefHeight () {
                return ph;
            }
        };
        changeExternalImage (image, url, factory, w, h, clip);
        return image;
    }

    /**
     * The factory, when given, wraps each loaded drawable, for example to add a border. On a cache
     * hit the image is updated before this returns.
     */
    public void changeExternalImage (
        final VisImage image, final String url, final DrawableFactory factory,
        final int w, final int h, boolean clip
    ) {
        getExternal (url, new TextureCallback () {
            @Override
            public void done (final TextureRegion t) {
                Drawable d = new TextureRegionDrawable (t);
                if (factory != null) d = factory.create (d);
                image.setDrawable (d);
            }
        }, w, h, clip);
    }

    /**
     * The uploaded pages, for App.turnBatterySavingMode to set its filters on.
     */
    public ObjectSet<Texture> getTextures () {
        return incrementalAtlas.getTextures ();
    }

    @Override
    public void dispose () {
        // Brings the atlas up to date with every packer page before both are released.
        packer.updateTextureAtlas (
            incrementalAtlas,
            Texture.TextureFilter.Linear, Texture.TextureFilter.Linear,
            false
        );
        incrementalAtlas.dispose ();
        packer.dispose ();
    }

    public static String correctAvatarUrl (String url) {
        // The two arrays are parallel: a url ending in a 64-pixel suffix gets the 128-pixel suffix
        // at the same index. For example, "…/a?sz=64" becomes "…/a?sz=128". Only the first
        // matching suffix is replaced; any other url is returned unchanged.
        String[] prefixes64 = new String[] { "?width=64&height=64", "?sz=64" };
        String[] prefixes128 = new String[] {
            "?width=128&height=128", "?sz=128"
        };
        for (int index = 0; index < prefixes64.length; index++) {
            String p64 = prefixes64[index];
            if (url.endsWith (p64)) {
                String p128 = prefixes128[index];
                return url.substring (0, url.length () - p64.length ()) + p128;
            }
        }
        return url;
    }

    public VisImage createAvatarImage (
        String url, Drawable border, int borderSize
    ) {
        // Avatars are loaded at 128×128 and clipped to an ellipse, so the larger size variant is
        // requested.
        url = correctAvatarUrl (url);
        DrawableFactory factory = new PlayerAvatarDrawableFactory (
            border, borderSize
        );
        // The placeholder goes through the same factory, so the border shows while the picture is
        // loading.
        Drawable empty = factory.create (App.getDrawable ("empty"));
        final VisImage i = new VisImage (empty);
        changeExternalImage (i, url, factory, 128, 128, true);
        return i;
    }

    public void changeAvatarImage (
        final VisImage image, String url,
        final Drawable border, final int borderSize
    ) {
        url = correctAvatarUrl (url);
        DrawableFactory factory = new PlayerAvatarDrawableFactory (
            border, borderSize
        );
        changeExternalImage (image, url, factory, 128, 128, true);
    }

    /**
     * Holds one border and size and wraps every drawable it is given in a PlayerAvatarDrawable
     * with them.
     */
    static class PlayerAvatarDrawableFactory implements DrawableFactory {
        private Drawable border;
        private int borderSize;

        public PlayerAvatarDrawableFactory (
            final Drawable border, final int borderSize
        ) {
            this.border = border;
            this.borderSize = borderSize;
        }

        @Override
        public Drawable create (Drawable image) {
            return new PlayerAvatarDrawable (image, border, borderSize);
        }
    }
}
