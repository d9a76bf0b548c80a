package com.ea.game;

import javax.microedition.lcdui.Image;

import unnamed.ImageDecoder;
import unnamed.TextBuffer;

/**
 * Wraps one text layout, held in the shared ImageDecoder, behind a handle. Only one layout is
 * current at a time.
 */
public class TextLayer {

    //handle of the currently active text layout
    private static int lastHandle = -1;

    /**
     * Wrapper to handle the different text layout functions
     */
    // Image associated with the handle.
    private Image image;
    // The font decoded from the glyph image and the metrics.
    private Object fontData;
    //metrics bytes of the font
    private byte[] metrics;
    //handle to the text layout resource
    private int handle;
    //line height of this layout
    private int lineHeight;
    //reset whenever the layout data is loaded
    private int cursor;
    //graphics used to draw this layout
    private ClipPainter graphics;

    /**
     * The handle identifies the layout for ensureCurrent; layers sharing a handle count as the
     * same layout.
     */
    TextLayer(int handle_) {
        new Rect();
        this.handle = handle_;
    }

    // Set the graphics context for the wrapper.
    public final void setGraphics(ClipPainter painter) {
        this.graphics = painter;
    }
    
    //switch text layouts if a different layout is used
    private boolean ensureCurrent() {
        // Is this layout already active?
        if (lastHandle == this.handle) {
            // Returns false when this layout is already active and true after switching.
            // lastHandle is static and shared by every layer.
            return false;
        }

        ImageDecoder.release(fontData);

        // Remember which layout is active.
        lastHandle = this.handle;

        return true;
    }

    //load this text layout using the default values
    public final boolean loadDefault(int id, int row, boolean highAlpha) {
        this.image = ResourceManager.loadImage(2885, true);

        return loadData(2886);
    }

    //load this text layout from the specified resources
    public final boolean load(int imageChunk, int paletteChunk, int metricsChunk, boolean cache) {

        //load the image
        this.image = ResourceManager.getFrameImage(imageChunk, paletteChunk, cache);

        return loadData(metricsChunk);
    }

    private boolean loadData(int metricsChunk) {

        // The metrics are kept with the image they are decoded with.
        this.metrics = ResourceManager.readChunkBytes(metricsChunk);

        fontData = ImageDecoder.decode(this.image, this.metrics);

        // Ensure our text layout is active
        ensureCurrent();

        // Read from the decoder after the decode and switch above.
        this.lineHeight = ImageDecoder.getCount();

        // The cursor returns to 0 on every load.
        this.cursor = 0;

        // A failed decode leaves fontData null and returns false.
        if (fontData != null) {
            return true;
        } else {
            return false;
        }
    }

    // Measure a string.
    final int measureText(TextBuffer text) {
        ensureCurrent();

        return ImageDecoder.measure(text);
    }

    // Measure part of a string.
    final int measureRange(TextBuffer text, int pos, int length) {
        ensureCurrent();

        return ImageDecoder.measureRange(text, pos, length);
    }

    // Draw some text.
    final void drawText(TextBuffer text, int x, int y) {
        // setGraphics must have been called first. The decoder draws on the raw Graphics, so the
        // painter's offset is added by hand below.
        ImageDecoder.setGraphics(this.graphics.getGraphics());

        ensureCurrent();

        ImageDecoder.drawAt(text, x + this.graphics.getOffsetX(), y + this.graphics.getOffsetY(), 0);
    }

    // Draw some text part.
    final void drawTextRegion(TextBuffer text, int pos, int length, int x, int y) {
        ImageDecoder.setGraphics(this.graphics.getGraphics());

        ensureCurrent();

        ImageDecoder.drawRegion(text, pos, length, x + this.graphics.getOffsetX(), y + this.graphics.getOffsetY(), 0);
    }

    // Get the line height.
    final int getLineHeight() {
        return lineHeight;
    }

    final Object getFontData() {
        return this.fontData;
    }
}
