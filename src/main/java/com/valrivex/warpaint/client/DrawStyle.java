package com.valrivex.warpaint.client;

/**
 * The current drawing style: the colour and width of the next drawn mark. Shared across
 * the drawing tools so switching between them keeps the palette.
 *
 * The size is an INDEX into SIZES, never a raw width.
 */
public final class DrawStyle {
    private DrawStyle() {}

    public static final int[] COLOURS = {
            0xC9A227, 0xE04F3D, 0x4FB477, 0x5C8BD6, 0xB07CD6, 0xE6E3DA,
    };

    public static final int[] SIZES = {2, 3, 5};
    /**
     * Kept parallel to SIZES: the name at each index labels the width at the same index.
     */
    public static final String[] SIZE_NAMES = {"Thin", "Medium", "Thick"};

    /**
     * Must stay a valid index into SIZES. 1 is "Medium", width 3.
     */
    public static int sizeIndex = 1;
    public static int colour = COLOURS[0];

    public static int size() {
        return SIZES[sizeIndex];
    }
}
