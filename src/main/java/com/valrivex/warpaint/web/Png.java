/*
 * Encodes an ARGB pixel array as PNG bytes: the pixels go row by row into an alpha-carrying
 * BufferedImage, which ImageIO writes into memory.
 */
package com.valrivex.warpaint.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** PNG bytes of an ARGB image, alpha kept, for {@code /api/region.png}. */
final class Png {

    private Png() {}

    static byte[] encode(int width, int height, int[] argb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Pixels are read row-major with a scan width equal to width, so argb needs width*height
        // entries.
        img.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
