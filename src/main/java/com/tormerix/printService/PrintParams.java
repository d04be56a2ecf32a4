package com.tormerix.printService;

/**
 * How queued text and bitmaps are laid out on the 384-dot paper.
 */
public class PrintParams {
    /** Height of the printer's own font, in dots. */
    public static final int BASE_TEXT_SIZE = 24;

    /** Text height in dots. */
    public int textSize;
    /** 0 left, 1 centre, 2 right. */
    public int align;
    /** Blank dot rows under each text line. */
    public int lineSpace;
    /** Path of a font file; null or a missing file prints with the default typeface. */
    public String fontName;

    /**
     * @param scale text height as a multiple of the printer's 24-dot font
     */
    public PrintParams(int scale, int align, int lineSpace) {
        this.textSize = BASE_TEXT_SIZE * scale;
        this.align = align;
        this.lineSpace = lineSpace;
    }

    public PrintParams DeepClone() {
        PrintParams copy = new PrintParams(0, align, lineSpace);
        copy.textSize = textSize;
        copy.fontName = fontName;
        return copy;
    }
}
