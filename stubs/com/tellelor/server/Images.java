/*
 * Stand-in for the game server: the images the stand-in server sends (captcha pictures for
 * GET_CAPTCHA_IMAGE, QR codes of wallet addresses and one blank placeholder PNG for every path
 * under /com/tellelor/game/images/).
 */
package com.tellelor.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;

final class Images {
    /** The client reads the picture with a signed short length. */
    static final int MAX_BYTES = 32767;

    private static byte[] placeholder;

    private Images() {
    }

    /** A 128x128 plain light-grey PNG (avatars are loaded at 128x128). */
    static synchronized byte[] placeholder() throws IOException {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xc8c8d0));
            g.fillRect(0, 0, 128, 128);
            g.dispose();
            placeholder = png(img);
        }
        return placeholder;
    }

    /** A PNG of the given digits with some noise, at most {@link #MAX_BYTES} bytes. */
    static byte[] captcha(String digits, int width, int height) throws IOException {
        int w = Math.max(40, Math.min(width, 320));
        int h = Math.max(20, Math.min(height, 120));
        for (int noise = 8; ; noise /= 2) {
            byte[] data = png(drawCaptcha(digits, w, h, noise));
            if (data.length <= MAX_BYTES || noise == 0) {
                return data;
            }
        }
    }

    private static BufferedImage drawCaptcha(String digits, int w, int h, int noise) {
        Random random = new Random();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xf0f0e8));
        g.fillRect(0, 0, w, h);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < noise; i++) {
            g.setColor(new Color(random.nextInt(0x808080) + 0x606060));
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        float cell = (float) w / (digits.length() + 1);
        float size = Math.min(cell * 1.2f, h * 0.7f);
        AffineTransform base = g.getTransform();
        for (int i = 0; i < digits.length(); i++) {
            g.setColor(new Color(random.nextInt(0x505050)));
            float x = cell * (i + 0.5f) + random.nextFloat() * cell * 0.3f;
            float y = h * 0.5f + (random.nextFloat() - 0.5f) * h * 0.2f;
            g.rotate((random.nextFloat() - 0.5f) * 0.5f, x + size / 3, y);
            drawDigit(g, digits.charAt(i), x, y, size);
            g.setTransform(base);
        }
        g.dispose();
        return img;
    }

    /** Uses a system font; without usable fonts (bare headless JVM) draws seven-segment strokes. */
    private static void drawDigit(Graphics2D g, char c, float x, float y, float size) {
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.round(size)));
            g.drawString(String.valueOf(c), x, y + size * 0.35f);
            return;
        } catch (Throwable noFonts) {
            // fall through
        }
        // segments a b c d e f g, as bits 0..6
        int[] masks = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int mask = masks[c - '0'];
        float sw = size * 0.5f, sh = size * 0.45f;
        float top = y - sh, mid = y, bottom = y + sh;
        g.setStroke(new BasicStroke(Math.max(2f, size / 8)));
        float[][] segs = {
                {x, top, x + sw, top}, {x + sw, top, x + sw, mid}, {x + sw, mid, x + sw, bottom},
                {x, bottom, x + sw, bottom}, {x, mid, x, bottom}, {x, top, x, mid}, {x, mid, x + sw, mid}};
        for (int s = 0; s < 7; s++) {
            if ((mask & (1 << s)) != 0) {
                g.drawLine(Math.round(segs[s][0]), Math.round(segs[s][1]), Math.round(segs[s][2]), Math.round(segs[s][3]));
            }
        }
    }

    /** A black-on-white QR code PNG of the text, size x size pixels (zxing's encoder). */
    static byte[] qr(String text, int size) throws IOException {
        try {
            BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    img.setRGB(x, y, bits.get(x, y) ? 0x000000 : 0xffffff);
                }
            }
            return png(img);
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
