/*
 * Captcha pictures for the admin stand-in: a random code drawn in a blocky 5x7 font, three pixels
 * to a dot, on a 100 x 35 PNG with light noise, so that a person can read it.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * code() picks five characters from ALPHABET, and png() looks up each character's glyph by its
 * position in ALPHABET. Each glyph sits 19 pixels right of the one before, drops by a random 0 to
 * 7 pixels and gets its own dark colour. For five glyphs, the last one starts at x 81 and ends
 * before 96, and the lowest reaches y 32, so all fit inside 100 x 35.
 */
final class Captcha {
    /** Letters and digits that cannot be mistaken for one another. */
    static final String ALPHABET = "ACDEFHJKMNPRTUVWXY34679";
    /** Each glyph's seven rows, five dots wide, the leftmost dot in bit 4. */
    private static final String[] GLYPHS = {
        "0E,11,11,1F,11,11,11", "0E,11,10,10,10,11,0E", "1E,11,11,11,11,11,1E", "1F,10,10,1E,10,10,1F",
        "1F,10,10,1E,10,10,10", "11,11,11,1F,11,11,11", "07,02,02,02,02,12,0C", "11,12,14,18,14,12,11",
        "11,1B,15,15,11,11,11", "11,11,19,15,13,11,11", "1E,11,11,1E,10,10,10", "1E,11,11,1E,14,12,11",
        "1F,04,04,04,04,04,04", "11,11,11,11,11,11,0E", "11,11,11,11,11,0A,04", "11,11,11,15,15,15,0A",
        "11,11,0A,04,0A,11,11", "11,11,0A,04,04,04,04", "1F,02,04,02,01,11,0E", "02,06,0A,12,1F,02,02",
        "06,08,10,1E,11,11,0E", "1F,01,02,04,08,08,08", "0E,11,11,0F,01,02,0C",
    };
    static final int WIDTH = 100;
    static final int HEIGHT = 35;

    private Captcha() {
    }

    static String code(Random random) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    static byte[] png(String code, Random random) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) img.setRGB(x, y, 0xF2EFE6);
        }
        for (int i = 0; i < 160; i++) {
            img.setRGB(random.nextInt(WIDTH), random.nextInt(HEIGHT), 0xB0B0B0 + random.nextInt(0x30) * 0x10101);
        }
        for (int i = 0; i < code.length(); i++) {
            String[] rows = GLYPHS[ALPHABET.indexOf(code.charAt(i))].split(",");
            int x0 = 5 + i * 19;
            int y0 = 4 + random.nextInt(8);
            int color = random.nextInt(0x60) << 16 | random.nextInt(0x60) << 8 | random.nextInt(0x60);
            for (int row = 0; row < 7; row++) {
                int bits = Integer.parseInt(rows[row], 16);
                for (int col = 0; col < 5; col++) {
                    if ((bits >> (4 - col) & 1) == 0) continue;
                    for (int d = 0; d < 9; d++) img.setRGB(x0 + col * 3 + d % 3, y0 + row * 3 + d / 3, color);
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            int y1 = random.nextInt(HEIGHT);
            int y2 = random.nextInt(HEIGHT);
            for (int x = 0; x < WIDTH; x++) img.setRGB(x, y1 + (y2 - y1) * x / WIDTH, 0x909090);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
