package com.ea.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through a Graphics with a translate offset and a software clip. clipBounds and the clip
 * stack are static, so all painters share one clip, and every setTarget resets it to the full
 * screen.
 */
public class ClipPainter {
    //currently selected clip bounds

    private static Rect clipBounds = new Rect();
    //pooled rects for saving and restoring clip bounds
    private static Rect[] clipStack = new Rect[16];
    /**
     * Number of saved clips. It ranges from 0 to 16, the size of the pooled stack.
     */
    private static int clipDepth;

    //current x-offset of drawing coordinates
    private int offsetX;
    //current y-offset of drawing coordinates
    private int offsetY;
    /**
     * Screen size from setTarget. A null rect in fillRect, drawRect and setClip stands for this
     * area.
     */
    private int width;
    private int height;
    /**
     * True while either offset is non-zero, so draws can skip adding the offset.
     */
    private boolean hasOffset;

    private Graphics graphics;
    //scratch rect for clipping calculations
    private Rect scratchRect = new Rect();
    //current color of the graphics draws 
    private int currentColor;

    //create a simple clip painter
    public ClipPainter(Graphics g, int width, int height) {
        // With a null Graphics, setTarget must be called before anything is drawn.
        if (g != null) {
            setTarget(g, width, height);
        }

        for (int i = 0; i < clipStack.length; i++) {
            clipStack[i] = new Rect();
        }

    }

    /**
     * Sets the context of this painter.<br>
     * <br>
     * @param g new graphic context
     * @param screenWidth screen width for clipping
     * @param screenHeight screen height for clipping
     */
    public final void setTarget(Graphics g, int screenWidth, int screenHeight) {
        // currentColor must mirror the color actually set on this Graphics, or setColor will skip
        // calls it needs.
        graphics = g;

        // assume nothing else has messed with the color
        currentColor = g.getColor();

        width = screenWidth;
        height = screenHeight;
        // The clip is in screen coordinates and is not moved by the offset.
        clipBounds.set(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Draws an entire image source at x, y, clipped to the
     * current clip bounds.
     */
    public final boolean drawImage(Image image, int x, int y) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }
        
        // The visible part starts at the clip origin, so the source offset is the clip origin
        // minus (x, y). For example, drawn at x = -5 with the clip at 0, it starts 5 columns into
        // the image.
        scratchRect.set(x, y, image.getWidth(), image.getHeight());

        // Get the clip rect.
        if (!scratchRect.intersect(clipBounds)) {
            return false;
        }

        // Draw the region.
        graphics.drawRegion(image, scratchRect.x - x, scratchRect.y - y,
                scratchRect.width, scratchRect.height,
                Sprite.TRANS_NONE, scratchRect.x, scratchRect.y,
                Graphics.TOP | Graphics.LEFT);
        return true;
    }

    //draw an image mirrored horizontally
    public final boolean drawImageMirrored(Image image, int destX, int destY,
                                          int layoutValue) {
        if (hasOffset) {
            destX += offsetX;
            destY += offsetY;
        }

        // Mirrored, the right end of the destination shows the left end of the image. Clipped 3 on
        // the right of a 20-wide image, the source starts at 20 - 17 = 3. Clipped 3 on the left
        // only, it starts at (20 - 17) + destX - clipX = 3 - 3 = 0.
        scratchRect.set(destX, destY, image.getWidth(), image.getHeight());

        // Get the clip rect.
        if (!scratchRect.intersect(clipBounds)) {
            return false;
        }

        // Draw the region.
        if (scratchRect.x <= destX) {
            // Not clipped on the left.
            graphics.drawRegion(image, image.getWidth() - scratchRect.width,
                    scratchRect.y - destY, scratchRect.width, scratchRect.height,
                    Sprite.TRANS_MIRROR, scratchRect.x, scratchRect.y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            // Clipped on the left.
            graphics.drawRegion(image, (image.getWidth() - scratchRect.width) + destX - scratchRect.x,
                    scratchRect.y - destY, scratchRect.width, scratchRect.height,
                    Sprite.TRANS_MIRROR, scratchRect.x, scratchRect.y,
                    Graphics.TOP | Graphics.LEFT);
        }

        return true;
    }

    /**
     * Draws a region of an image at destX, destY, flipped as the
     * transform flags say.
     */
    public final boolean drawImageRegion(Image image, int destX, int destY, int width, int height, int srcX,
                                         int srcY, int transform) {
        if (hasOffset) {
            destX += offsetX;
            destY += offsetY;
        }

        // Clip the source region.
        int available = image.getWidth() - srcX;

        // The region is cut to fit the image first. With srcX 40 and width 30 on a 64-wide image,
        // only 24 columns remain.
        if (width > available) {
            width = available;
        }

        available = image.getHeight() - srcY;

        if (height > available) {
            height = available;
        }

        // From here destX and destY are reused to hold the source coordinates passed to
        // drawRegion.
        int transformIndex = Sprite.TRANS_NONE;
        scratchRect.set(destX, destY, width, height);

        // Get the clip rect.
        if (!scratchRect.intersect(clipBounds)) {
            return false;
        }

        // Mangle the coordinates (horizontal and vertical flip bits).
        if ((transform & 0x80000000) != 0) {
            // 0x80000000 is the horizontal flip and 0x40000000 the vertical flip. Both together
            // are drawn as a 180 degree rotation.
            if ((transform & 0x40000000) != 0) {
                transformIndex = Sprite.TRANS_ROT180;
                destX = ((srcX - scratchRect.x) - scratchRect.width) + destX + width;
                destY = ((srcY - scratchRect.y) - scratchRect.height) + destY + height;
            } else {
                transformIndex = Sprite.TRANS_MIRROR;
                // A horizontal flip takes the source start from the part cut off on the right.
                // With destX 10, width 20, a clip of x 10..24 and srcX 40, the start is 40 + 30 -
                // 25 = 45.
                destX = ((srcX - scratchRect.x) - scratchRect.width) + destX + width;
                destY = srcY + scratchRect.y - destY;
            }
        } else if ((transform & 0x40000000) != 0) {
            // A mirror plus a 180 degree rotation gives the vertical-only flip.
            transformIndex = Sprite.TRANS_MIRROR_ROT180;
            destX = srcX + scratchRect.x - destX;
            destY = ((srcY - scratchRect.y) - scratchRect.height) + destY + height;
        } else {
            transformIndex = Sprite.TRANS_NONE;
            // Unflipped, the source start moves by the amount cut off on the left. With destX 10,
            // a clip starting at 15 and srcX 40, it is 45.
            destX = srcX + scratchRect.x - destX;
            destY = srcY + scratchRect.y - destY;
        }

        // Draw the region.
        graphics.drawRegion(image, destX, destY, scratchRect.width,
                scratchRect.height, transformIndex, scratchRect.x, scratchRect.y,
                Graphics.TOP | Graphics.LEFT);

        return true;
    }

    /**
     * Fill an area of the screen with a specified colour and outline it. <br>
     * <br>
     * @param area area to colour. may be null which means use the whole screen.
     * @param outlineColor the colour of the outline.
     * @param fillColor colour to fill the rect with
     * @return false if the rect is empty or entirely off screen
     */
    public final boolean fillFramed(Rect area, int outlineColor, int fillColor) {
        // The outline is drawn after the fill so it sits on top. It is drawn only when the fill
        // had something visible.
        if (area == null) {
            // null asks fillRect and drawRect for the whole screen, which no offset moves
            if (fillRect(null, fillColor)) {
                drawRect(null, outlineColor);
                return true;
            }
        } else {
            if (fillRect(area, fillColor)) {
                drawRect(area, outlineColor);
                return true;
            }
        }

        return false;
    }

    /**
     *  Draws a rectangle, where null means 'the whole screen'.<br>
     *  <br>
     *  @param rect box to draw, null means the screen bounds
     * @param rgb what color to draw the rect
     * @return true if the rect lies within the clip bounds
     */
    public final boolean drawRect(Rect rect, int rgb) {
        // A null rect means the screen area and ignores the offset.
        if (rect != null) {
            if (this.hasOffset) {
                scratchRect.set(rect.x + this.offsetX, rect.y
                        + this.offsetY, rect.width, rect.height);
            } else {
                scratchRect.set(rect.x, rect.y, rect.width, rect.height);
            }
        } else {
            scratchRect.set(0, 0, width, height);
            scratchRect.intersect(clipBounds);

            scratchRect.height -= 1;
        }

        // Draw.
        setColor(rgb);
        // Graphics.drawRect covers width+1 by height+1 pixels, so 1 is taken off to keep the
        // outline inside the rect. It is drawn before the bounds test below, so the return value
        // only reports visibility.
        graphics.drawRect(scratchRect.x, scratchRect.y,
                scratchRect.width - 1, scratchRect.height - 1);

        // Make sure we are within the bounds.
        return scratchRect.intersect(clipBounds);
    }

    /**
     *  Colours the area occupied by a specified rect. <br>
     *  <br>
     *  @param rect area to colour. May be null which will cover the screen
     * @param rgb colour to fill the rect with
     * @return false if the rect is empty or entirely off screen
     */
    public final boolean fillRect(Rect rect, int rgb) {
        if (rect != null) {
            if (this.hasOffset) {
                scratchRect.set(rect.x + this.offsetX, rect.y + this.offsetY, rect.width,
                        rect.height);
            } else {
                scratchRect.set(rect.x, rect.y, rect.width, rect.height);
            }
        } else {
            // A null rect means the screen area and ignores the offset.
            scratchRect.set(0, 0, width, height);
        }

        // Make sure there's something to do.
        if (!scratchRect.intersect(clipBounds)) {
            return false;
        }

        // Draw.
        setColor(rgb);
        graphics.fillRect(scratchRect.x, scratchRect.y,
                scratchRect.width, scratchRect.height);

        // All done.
        return true;
    }

    // Draw a line at a colour.
    public final boolean drawLine(int startX, int startY, int endX,
                                  int endY, int rgb) {
        // Unlike images and rects, lines are not tested against clipBounds, and the call always
        // returns true.
        if (this.hasOffset) {
            startX += this.offsetX;
            startY += this.offsetY;
            endX += this.offsetX;
            endY += this.offsetY;
        }

        // Draw.
        setColor(rgb);
        graphics.drawLine(startX, startY, endX, endY);

        return true;
    }

    // Plot a 'pixel' in white.
    public final boolean drawPoint(int x, int y, int rgb) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }

        // Draw.
        setColor(0xFFFFFFFF);
        graphics.drawLine(x, y, x, y);

        return true;
    }

    // Draw an arc in white.
    public final boolean drawArc(int x, int y, int width, int height, int startAngle,
                                 int arcAngle, int rgb) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }

        // Draw.
        setColor(0xFFFFFFFF);
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);

        return true;
    }

    // Push the current clip bounds.
    public static void pushClip() {
        // Saves only the bounds and does not touch the Graphics clip. More than 16 pushes without
        // pops throw ArrayIndexOutOfBoundsException.
        clipStack[clipDepth++].copyFrom(clipBounds);
    }

    // Pop the current clip bounds.
    public final void popClip() {
        // Get the bounds.
        clipBounds.copyFrom(clipStack[--clipDepth]);

        // The restored bounds are also applied to the Graphics, so the device clip follows. A pop
        // at depth 0 throws ArrayIndexOutOfBoundsException.
        graphics.setClip(clipBounds.x, clipBounds.y, clipBounds.width,
                clipBounds.height);
    }

    // Initialize and set the clip rect.
    public final void setClipRect(int x, int y, int width, int height) {
        // The coordinates are screen coordinates; the translate offset is not applied.
        scratchRect.set(x, y, width, height);
        setClip(scratchRect);
    }

    // Set the clip rect where a null value means to unmask the whole screen.
    public final void setClip(Rect rect) {
        // Set up the bounds of the screen for convenience.
        clipBounds.set(0, 0, this.width, this.height);

        // The result is always the screen intersected with rect, so the clip never reaches past
        // the screen.
        if (rect != null) {
            // Clip the screen bounds.
            clipBounds.intersect(rect);
        }

        graphics.setClip(clipBounds.x, clipBounds.y, clipBounds.width,
                clipBounds.height);
    }

    // Mask off the clip rect.  Returns the result of intersecting
    // the clip bounds with the rect.
    public final boolean intersectClip(Rect rect) {
        // The clip can only shrink here. The painter treats a false result as nothing left to
        // draw.
        boolean success = clipBounds.intersect(rect);

        graphics.setClip(clipBounds.x, clipBounds.y, clipBounds.width,
                clipBounds.height);

        return success;
    }

    // Translate the drawing coordinates.
    public final void translate(int deltaX, int deltaY) {
        // Offsets accumulate, so each translate must be undone by the opposite delta.
        this.offsetX += deltaX;
        this.offsetY += deltaY;

        // See if we we need to do any translation.
        this.hasOffset = (this.offsetX != 0 || this.offsetY != 0);
    }

    /**
     * Get the translation currently applied in the horizontal axis.
     */
    public final int getOffsetX() {
        return this.offsetX;
    }

    /**
     * Get the translation currently applied in the vertical axis.
     */
    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getHeight() {
        return height;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    /**
     * Graphics.setColor is called only when the color changes. This relies on currentColor
     * matching the Graphics.
     */
    private void setColor(int rgb) {
        if (currentColor != rgb) {
            graphics.setColor(rgb);
            currentColor = rgb;
        }
    }

    /**
     * Call this after drawing on getGraphics() directly, because that can change the color behind
     * this cache.
     */
    public final void refreshColor() {
        currentColor = graphics.getColor();
    }
    
}
