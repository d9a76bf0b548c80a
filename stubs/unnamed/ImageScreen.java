/*
 * Stand-in for the lost outside library "unnamed": ImageScreen, the page viewer (the game keeps it as
 * pageView). It shows a book of full-screen pages made of text lines and images, one page at a time; the
 * keys turn the pages and Back ends the run. The application subclasses it to load images by name
 * (loadImage) and to paint the screen behind the pages (paintBackground). Text is drawn with the font
 * objects of ImageDecoder (made by ImageDecoder.decode, selected with ImageDecoder.release).
 *
 * Page data (setData; chunk 513 of the game), big-endian as java.io.DataInputStream reads it:
 *
 *   u8 pageCount
 *   pageCount times:
 *     u8 lineCount
 *     lineCount times:
 *       u8 kind
 *       kind 0, text:  u8 font (index into the array given to setFonts), u8 align, UTF text
 *       kind 1, image: u8 align, UTF name (handed to loadImage)
 *       kind 2, space: u8 height in pixels
 *
 * UTF is DataInputStream.readUTF's form (u16 byte count, then modified UTF-8). align: 0 left, 1 centre,
 * 2 right. Lines are laid out from the top of the screen down, MARGIN pixels in from each side. A text line
 * is as high as its font and wraps at spaces where it is wider than the screen; an empty text is a blank
 * line. An image line is as high as its image (nothing when the image cannot be loaded). What does not fit
 * the screen's height is cut off, so the data must keep each page short enough. Empty or unreadable data
 * gives no pages: hasContent() is then false.
 *
 * Keys are the key indices the game passes on: up 2 and left 4 turn back a page; down 3 and right 5 turn
 * forward; fire 1 and select 14 (and the right soft key, 16) turn forward and end the run on the last
 * page; back 13 (and the left soft key, 15) ends the run at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageScreen {

    // space kept free at each side of the screen and at the top
    private static final int MARGIN = 4;

    private static final int KIND_TEXT = 0;
    private static final int KIND_IMAGE = 1;
    private static final int KIND_SPACE = 2;

    private int width;
    private int height;

    // fonts made by ImageDecoder.decode
    private Object[] fonts;

    private boolean active;
    private boolean running;

    private int pageCount;
    // index of the first line of each page, pageCount + 1 entries
    private int[] pageStart;
    // per line: kind, font, align, height of a space line
    private int[] lineKind;
    private int[] lineFont;
    private int[] lineAlign;
    private int[] lineSpace;
    // per line: the text, or the image name
    private TextBuffer[] lineText;
    private String[] lineName;
    // per line: the loaded image of the page shown
    private Image[] lineImage;

    private int page;
    // page whose images are loaded, -1 for none
    private int loadedPage = -1;

    public ImageScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // loads the image of the given name, null when there is none
    public abstract Image loadImage(String name);

    // paints the whole screen behind a page
    public abstract void paintBackground(Graphics g);

    // reads the pages; null or unreadable data gives no pages
    public void setData(byte[] data) {
        running = false;
        releaseImages();
        pageCount = 0;
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int pages = in.readUnsignedByte();
            int[] starts = new int[pages + 1];
            int lines = 0;
            int capacity = 16;
            int[] kind = new int[capacity];
            int[] font = new int[capacity];
            int[] align = new int[capacity];
            int[] space = new int[capacity];
            TextBuffer[] text = new TextBuffer[capacity];
            String[] name = new String[capacity];
            for (int p = 0; p < pages; p++) {
                starts[p] = lines;
                int lineCount = in.readUnsignedByte();
                for (int i = 0; i < lineCount; i++) {
                    if (lines == capacity) {
                        capacity <<= 1;
                        kind = grow(kind, capacity);
                        font = grow(font, capacity);
                        align = grow(align, capacity);
                        space = grow(space, capacity);
                        TextBuffer[] t = new TextBuffer[capacity];
                        System.arraycopy(text, 0, t, 0, lines);
                        text = t;
                        String[] n = new String[capacity];
                        System.arraycopy(name, 0, n, 0, lines);
                        name = n;
                    }
                    kind[lines] = in.readUnsignedByte();
                    switch (kind[lines]) {
                        case KIND_TEXT:
                            font[lines] = in.readUnsignedByte();
                            align[lines] = in.readUnsignedByte();
                            text[lines] = new TextBuffer(in.readUTF());
                            break;
                        case KIND_IMAGE:
                            align[lines] = in.readUnsignedByte();
                            name[lines] = in.readUTF();
                            break;
                        case KIND_SPACE:
                            space[lines] = in.readUnsignedByte();
                            break;
                        default:
                            throw new IOException("page data: unknown line kind " + kind[lines]);
                    }
                    lines++;
                }
            }
            starts[pages] = lines;
            pageStart = starts;
            lineKind = kind;
            lineFont = font;
            lineAlign = align;
            lineSpace = space;
            lineText = text;
            lineName = name;
            lineImage = new Image[capacity];
            pageCount = pages;
        } catch (IOException e) {
            pageCount = 0;
        }
    }

    public void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    // an inactive viewer has no content and does not start
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            running = false;
            releaseImages();
        }
    }

    public boolean hasContent() {
        return active && pageCount > 0;
    }

    // opens the first page
    public void start() {
        releaseImages();
        page = 0;
        running = hasContent();
    }

    public boolean isRunning() {
        return running;
    }

    // per-frame step: loads the images of the page shown, drops those of the page left
    public void advance() {
        if (!running || loadedPage == page) {
            return;
        }
        releaseImages();
        for (int i = pageStart[page]; i < pageStart[page + 1]; i++) {
            if (lineKind[i] == KIND_IMAGE) {
                lineImage[i] = loadImage(lineName[i]);
            }
        }
        loadedPage = page;
    }

    // draws the page shown over the background
    public void render(Graphics g) {
        paintBackground(g);
        if (!running) {
            return;
        }
        ImageDecoder.setGraphics(g);
        // the game's text layers expect the font they last selected to stay current
        Font savedFont = ImageDecoder.font;
        int savedColor = ImageDecoder.color;
        int inner = width - (MARGIN << 1);
        int y = MARGIN;
        for (int i = pageStart[page]; i < pageStart[page + 1] && y < height; i++) {
            switch (lineKind[i]) {
                case KIND_TEXT:
                    y = drawText(lineText[i], lineFont[i], lineAlign[i], inner, y);
                    break;
                case KIND_IMAGE:
                    Image image = loadedPage == page ? lineImage[i] : null;
                    if (image != null) {
                        g.drawImage(image, alignX(lineAlign[i], image.getWidth(), inner), y, Graphics.TOP | Graphics.LEFT);
                        y += image.getHeight();
                    }
                    break;
                case KIND_SPACE:
                    y += lineSpace[i];
                    break;
            }
        }
        ImageDecoder.font = savedFont;
        ImageDecoder.color = savedColor;
    }

    public void handleKey(int key) {
        if (!running) {
            return;
        }
        switch (key) {
            case 2:
            case 4:
                if (page > 0) {
                    page--;
                }
                break;
            case 3:
            case 5:
                if (page < pageCount - 1) {
                    page++;
                }
                break;
            case 1:
            case 14:
            case 16:
                if (page < pageCount - 1) {
                    page++;
                } else {
                    stop();
                }
                break;
            case 13:
            case 15:
                stop();
                break;
        }
    }

    private void stop() {
        running = false;
        releaseImages();
    }

    private void releaseImages() {
        if (lineImage != null) {
            for (int i = 0; i < lineImage.length; i++) {
                lineImage[i] = null;
            }
        }
        loadedPage = -1;
    }

    // draws a text line, wrapped at spaces to the given width; returns the y below it
    private int drawText(TextBuffer text, int font, int align, int inner, int y) {
        if (fonts != null && font < fonts.length) {
            ImageDecoder.release(fonts[font]);
        }
        int lineHeight = ImageDecoder.getCount();
        int length = text.length();
        if (length == 0) {
            return y + lineHeight;
        }
        int pos = 0;
        while (pos < length && y < height) {
            while (pos < length && text.charAt(pos) == ' ') {
                pos++;
            }
            if (pos == length) {
                break;
            }
            // take words while they fit; a single word wider than the screen stands alone
            int end = pos;
            int scan = pos;
            while (scan < length) {
                int wordEnd = scan;
                while (wordEnd < length && text.charAt(wordEnd) != ' ') {
                    wordEnd++;
                }
                if (end > pos && ImageDecoder.measureRange(text, pos, wordEnd - pos) > inner) {
                    break;
                }
                end = wordEnd;
                scan = wordEnd;
                while (scan < length && text.charAt(scan) == ' ') {
                    scan++;
                }
            }
            int w = ImageDecoder.measureRange(text, pos, end - pos);
            ImageDecoder.drawRegion(text, pos, end - pos, alignX(align, w, inner), y, 0);
            y += lineHeight;
            pos = end;
        }
        return y;
    }

    private static int alignX(int align, int w, int inner) {
        switch (align) {
            case 1:
                return MARGIN + ((inner - w) >> 1);
            case 2:
                return MARGIN + inner - w;
            default:
                return MARGIN;
        }
    }

    private static int[] grow(int[] array, int capacity) {
        int[] bigger = new int[capacity];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }
}
