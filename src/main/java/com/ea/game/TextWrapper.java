package com.ea.game;

import unnamed.TextBuffer;

// Wraps a text buffer into pages of lines within the given bounds,
// optionally with a scroll bar.
public class TextWrapper {

    // Fill in maxLines lines of the current page, aligned as specified.
    private void layout() {
        // Marks the lines following a '^' page break.
        final int PAGE_BREAK = -2;
        // Marks the lines left unused at the end of the text.
        final int UNUSED = -1;

        // Initialize our variables.
        int maxLineWidth;
        // breakPoints[i] is where line i starts and breakPoints[i+1] where it ends. A negative
        // value marks a slot with no line: -2 follows a '^' page break, -1 follows the end of the
        // text. '|' forces a new line.
        int lineWidth = 0;
        int stepBack = 0;

        // Leave room for the scroll bar.
        maxLineWidth = bounds.width - 4;
        // 4 pixels of margin, plus the scroll bar and 4 more. With width 120 and an 8 wide bar,
        // 104 pixels remain.
        if (scrollBar != null && topMarker >= 0) {
            scrollBar.startFrame(topMarker, 0);

            maxLineWidth -= (scrollBar.getWidth() + 4);
        }

        // Only the previous page's layout stores this value, so pages must be laid out in order
        // from 0.
        int curbreak = pageStarts[currentPage];

        int realWidth = 0; //real maximum width of the text

        // Skip leading 'white space'.
        while (curbreak < this.text.length() && (this.text.charAt(curbreak) == ' ' || this.text.charAt(curbreak) == '|' || this.text.charAt(curbreak) == '^')) {
            curbreak++;
        }

        int newlinecount = 1;

        // Lines start on a letter; leading ' ', '|' and '^' are never drawn.
        breakPoints[0] = curbreak;
        int lineStart = curbreak;
        int offset = curbreak;

        boolean hitNewline;
        boolean hitBreak;
        do {

            hitNewline = false;
            hitBreak = false;

            if (curbreak < this.text.length()) {
                char c;
                //search for a space 
                while (curbreak < this.text.length()
                        && (c = this.text.charAt(curbreak)) != ' ') {

                    if (c == '|') {
                        hitNewline = true;
                        break;
                    } else if (c == '^') {
                        hitBreak = true;
                        break;
                    }

                    curbreak++;
                }
            }

            // offset sits on the separator after the previous word, so that space is measured with
            // this word.
            int wordWidth = layer.measureRange(this.text, offset, curbreak - offset);

            //if we reached the end of text, reduce the index
            if (curbreak == this.text.length()) {
                // The step back keeps later charAt calls inside the text; stepBack = 1 ends the
                // loop after this word.
                curbreak--;
                stepBack = 1;
            }

            //keep this line width if it's less than the maximum
            lineWidth += wordWidth;
            if (lineWidth <= maxLineWidth) {
                realWidth = Math.max(realWidth, lineWidth);
            }

            // A first word that alone is wider than the line takes the else branch and keeps a
            // line of its own.
            if ((!hitNewline && !hitBreak || lineWidth > maxLineWidth)
                    && (offset != lineStart || lineWidth <= maxLineWidth)) {
                // A word that makes the line exactly as wide as the maximum also wraps.
                if (lineWidth >= maxLineWidth) {
                    // The word doesn't fit, so the line is wrapped.
                    if (offset == lineStart) {
                        offset = curbreak;
                        lineWidth = 0;
                    } else {
                        lineWidth = wordWidth;
                    }
                    // The next line starts after any separators, never on one.
                    while (this.text.charAt(offset) == ' ' || this.text.charAt(offset) == '|' || this.text.charAt(offset) == '^') {
                        offset++;
                    }

                    //the next line starts at the wrapped word
                    breakPoints[newlinecount] = (short) offset;
                    // A wrapped word that ended at '|' records two line starts: the wrapped word
                    // and the text after the '|'.
                    if (hitNewline) {
                        curbreak++;
                        newlinecount++;
                        if (newlinecount != this.breakPoints.length) {
                            this.breakPoints[newlinecount] = curbreak;
                            newlinecount++;
                            lineStart = curbreak;
                            offset = curbreak;
                            lineWidth = 0;
                            continue;
                        }
                        break;
                    }
                    if (hitBreak) {
                        curbreak++;
                        newlinecount++;
                        if (newlinecount != this.breakPoints.length) {
                            this.breakPoints[newlinecount] = curbreak;
                            newlinecount++;
                            // Page break: the remaining slots are marked -2 so the page ends here.
                            for (int k2 = newlinecount; k2 < this.breakPoints.length; k2++) {
                                this.breakPoints[k2] = PAGE_BREAK;
                            }
                            newlinecount = this.breakPoints.length;
                            continue;
                        }
                        break;
                    }
                    lineStart = offset;
                    // at the end of the text curbreak was stepped back onto the last letter, already measured
                    offset = curbreak + stepBack;
                    stepBack = 0;
                    curbreak++;
                    newlinecount++;
                    continue;
                }
                // The word fits on the current line.
                offset = curbreak;
                curbreak++;
                if (stepBack != 0) {
                    // At the end of the text the last line is closed at the text end.
                    breakPoints[newlinecount++] = ((short) curbreak);
                }
            } else {
                // Explicit line or page break.
                curbreak++;
                // A '|' or '^' starts the next line just past itself.
                breakPoints[newlinecount] = curbreak;
                newlinecount++;
                if (hitBreak) {
                    for (int k2 = newlinecount; k2 < this.breakPoints.length; k2++) {
                        this.breakPoints[k2] = PAGE_BREAK;
                    }
                    newlinecount = this.breakPoints.length;
                }
                lineStart = curbreak;
                offset = curbreak;
                lineWidth = 0;
            }

        //Ending condition
        } while (newlinecount < this.breakPoints.length && stepBack == 0);

        // Mark any unused lines.
        for (int k = newlinecount; k < this.breakPoints.length; k++) {
            // Slots left after the text ends are marked -1.
            this.breakPoints[k] = UNUSED;
        }

        maxLineWidth = realWidth;

        // Store where the next page starts.
        if (breakPoints[this.maxLines] < 0) {
            // The text ended or a page break was hit on this page.
            if (currentPage == 0 && breakPoints[this.maxLines] == UNUSED) {
                // reachedEnd is set only on page 0, so it means the whole text fits on the first
                // page.
                this.reachedEnd = true;
            }

            // Find the last valid line, counting the unused ones below it.
            hiddenLines = 0;
            // Walk back to the last real line start. With maxLines 4 and breakPoints
            // {0,10,20,-1,-1}, the next page starts at 20 and hiddenLines is 2.
            for (int k2 = this.maxLines; k2 >= 0; k2--) {
                if (breakPoints[k2] >= 0) {
                    pageStarts[currentPage + 1] = this.breakPoints[k2];
                    break;
                }
                hiddenLines++;
            }
        } else {
            // We have a valid next line to store.
            if (breakPoints[this.maxLines] >= this.text.length() && currentPage == 0) {
                this.reachedEnd = true;
            }

            // Repeating the last line never applies once the page reaches the end of the text.
            if (!repeatLastLine || breakPoints[this.maxLines] >= this.text.length()) {
                // The next page starts after the last line.
                pageStarts[currentPage + 1] = breakPoints[this.maxLines];
            } else {
                // The next page starts with the last line again.
                pageStarts[currentPage + 1] = this.breakPoints[this.maxLines - 1];
            }

            hiddenLines = 0;
        }

        // See how far down we are going to put the first line.
        int topLine = this.bounds.y;

        // Then work out how far down this should be.
        if (verticalAlign != 0) {
            // 4 centres the lines in the unused space and any other non-zero value puts them at
            // the bottom. With 2 hidden lines of 10 pixels, the shift is 10 or 20.
            int shift = this.hiddenLines * layer.getLineHeight();
            if (verticalAlign == 4) {
                topLine += shift >> 1;
            } else {
                topLine += shift;
            }
        }

        // Now calculate how many lines we actually have written.
        this.visibleLines = 0;
        for (int line = 0; line < this.maxLines; line++) {
            // A line counts only if both its start and its end are real offsets.
            if (this.breakPoints[line] < 0 || this.breakPoints[line + 1] < 0) {
                break;
            }
            this.visibleLines++;
        }

        // Store the bounds of the lines on this page.
        this.lineBounds.set(this.bounds.x, topLine, this.bounds.width,
                this.visibleLines * layer.getLineHeight());
    }
    /**
     * Maximum number of page starts tracked.
     */
    private static final int MAX_PAGES = 30;
    /**
     * Variable to hold the text to be displayed.
     */
    private TextBuffer text;
    /**
     * TextBuffer holding the '^' page break marker.
     */
    private TextBuffer separator;
    /**
     * Variable to hold the font.
     */
    private TextLayer layer;
    //total count of characters for this text wrapper
    private int textLength;
    /**
     * Maximum area to draw the text into.
     */
    private Rect bounds;
    /**
     * The area taken by the laid-out lines of the current page: visibleLines times the line
     * height.
     */
    private Rect lineBounds;
    /**
     * The tallest page's lineBounds, returned from getBounds as this same object.
     */
    private Rect maxBounds;
    /**
     * maxLines is the maximum number of lines per page.
     * visibleLines is the number of lines currently visible.
     * hiddenLines is the number of unused lines at the bottom of the page.
     * currentPage is the current page to scroll to.
     */
    private int maxLines;
    private int visibleLines;
    private int hiddenLines;
    private int currentPage;
    /**
     * pageStarts is a list of substring indices which are valid start points of pages.
     * breakPoints holds the start index of each line on the current page.
     */
    private int[] pageStarts;
    /**
     * It has maxLines + 1 slots because line i ends where line i+1 starts.
     */
    private int[] breakPoints;
    /**
     * scrollBar and markers are used to indicate that there is more text that can be displayed.
     * scrollAnchor is the x-coordinate of the anchor for the scroll bar.
     */
    private Animation scrollBar;
    /**
     * -1 means no marker frame.
     */
    private int topMarker;
    private int bottomMarker;
    private int scrollAnchor;
    /**
     * repeatLastLine makes the next page start with the last line of the current one.
     * reachedEnd is a flag set when the first page reaches the end.
     * alignment is the horizontal alignment of the text.
     * verticalAlign is the vertical alignment of the text.
     */
    private boolean repeatLastLine;
    private boolean reachedEnd;
    private int alignment;
    private int verticalAlign;

    public TextWrapper() {
        separator = new TextBuffer("^");
        bounds = new Rect();
        lineBounds = new Rect();
        maxBounds = new Rect();
        pageStarts = new int[MAX_PAGES];
    }

    public TextWrapper(TextLayer font_, TextBuffer txt,
                       Rect bounds_, int properties) {
        this();
        // The properties argument is ignored; these fixed ones are used.
        int flags = 1;
        layer = font_;
        text = txt;

        // Get the alignment.
        alignment = flags & 0x3;
        verticalAlign = flags & 12;
        // The text is trimmed, and textLength is taken from the trimmed text.
        text = txt.trim();

        textLength = 0;
        textLength = text.length();

        // Find out whether the last line is repeated on the next page.
        repeatLastLine = (flags & 32) != 0;

        // Text containing '^' page breaks never repeats the last line.
        if (text.indexOf(separator, 0) != -1) {
            repeatLastLine = false;
        }

        // Get the bounds.
        bounds.copyFrom(bounds_);

        // The line height must be non-zero, or this throws ArithmeticException.
        maxLines = bounds_.height / font_.getLineHeight();

        breakPoints = new int[maxLines + 1];

        layout();
        layout();
    }

    public TextWrapper(TextLayer font, TextBuffer txt, Rect bounds, Animation sb,
                       int top, int bottom, int spacing, int properties) {
        this();

        // The scroll bar always uses frames 2 and 3.
        reset(font, txt, bounds, sb, 2, 3, properties);
    }

    private boolean reset(TextLayer font_, TextBuffer txt,
                          Rect bounds_, Animation sb, int top, int bottom, int properties) {
        // Indicate we are at index 0.
        currentPage = 0;
        reachedEnd = false;

        // Load the string.
        layer = font_;
        // A null txt keeps the earlier text. On the first reset text is still null, so txt must be
        // given.
        if (txt != null) {
            text = txt;
        }

        // Get the alignment.
        alignment = properties & 0x3;
        verticalAlign = properties & 12;
        textLength = text.length();

        // Find out whether the last line is repeated on the next page.
        repeatLastLine = (properties & 32) != 0;
        repeatLastLine = false;

        // Get the bounds.
        bounds.copyFrom(bounds_);

        maxLines = bounds_.height / layer.getLineHeight();

        // At least one line, so breakPoints always has two slots.
        if (maxLines <= 1) {
            maxLines = 1;
            repeatLastLine = false;
        }

        breakPoints = new int[maxLines + 1];

        // Sanity.
        for (int i = 0; i < maxLines + 1; i++) {
            breakPoints[i] = 0;
        }

        // Clear the page starts.
        for (int j = 0; j < MAX_PAGES; j++) {
            pageStarts[j] = 0;
        }

        // Without a scroll bar no markers are used.
        if (sb == null || top < 0 || bottom < 0) {
            this.scrollBar = null;
            bottomMarker = -1;
            topMarker = -1;
        } else {
            // Locate the scroll bar.
            this.scrollBar = sb;
            topMarker = top;
            bottomMarker = bottom;

            // Allow space for the scroll bar.
            scrollBar.startFrame(this.topMarker, 0);
            // The bar sits at the right edge. startFrame above makes getWidth measure the top
            // marker frame.
            scrollAnchor = bounds.x + bounds.width - sb.getWidth();
        }

        // Actually set up the first page.
        layout();
        return true;
    }

    // Move to the next page.
    public final void scrollDown() {
        // Stops at page MAX_PAGES - 2 because layout writes pageStarts[currentPage + 1], which
        // must stay inside the array.
        if (currentPage < MAX_PAGES - 2 && pageStarts[currentPage + 1] < text.length()) {
            currentPage++;
            layout();
        }
    }

    // Move to the previous page.
    public final void scrollUp() {
        if (currentPage > 0) {
            currentPage--;
            layout();
        }
    }

    // Get the maximum layout bounds.
    public final Rect getBounds() {
        // Lays out every page from 0 to find the tallest, then lays out the current page again so
        // breakPoints match it.
        int current = currentPage;

        // We must start from the first page.
        currentPage = 0;

        layout();

        // The first designates the maximum.
        maxBounds.copyFrom(lineBounds);

        while (currentPage < MAX_PAGES - 2 && pageStarts[currentPage + 1] < text.length()) {
            currentPage++;
            layout();

            if (maxBounds.height < lineBounds.height) {
                maxBounds.copyFrom(lineBounds);
            }
        }

        // Reset the 'page'.
        currentPage = current;
        layout();

        return maxBounds;
    }

    // Draw the text.
    public final void draw(ClipPainter graphics) {
        // Alignment 1 centres a line and any other non-zero value aligns it right. On a 100 wide
        // area, a 60 wide line moves by 20 or 40.
        int offsetX;

        // Set up a linecount.
        int y = lineBounds.y;

        // Loop through all the lines.
        for (int i = 0; i < this.visibleLines
                && breakPoints[i] <= this.textLength; i++) {
            // Start drawing at the left edge.
            int x = bounds.x;

            // Do the alignment.
            if (this.alignment != 0) {

                //figure out the length of this line
                offsetX = layer.measureRange(text, breakPoints[i],
                        breakPoints[i + 1] - breakPoints[i]);

                if (text.charAt(breakPoints[i + 1] - 1) == ' ') {
                }

                // Have we got a scroller?
                if (reachedEnd || scrollBar == null || topMarker < 0) {
                    // Simple alignment calculations.
                    if (this.alignment == 1) {
                        offsetX = (bounds.width - offsetX);
                        offsetX >>= 1;
                    } else {
                        offsetX = (bounds.width - offsetX);
                    }
                } else {
                    // How wide is the scroller?
                    scrollBar.startFrame(this.topMarker, 0);

                    // Simple alignment calculations.
                    if (this.alignment == 1) {
                        // With the scroll bar shown, its width plus a 4 pixel gap is taken out of
                        // the space.
                        offsetX = (bounds.width
                                - scrollBar.getWidth() - 4 - offsetX);
                        offsetX >>= 1;
                    } else {
                        offsetX = (bounds.width
                                - scrollBar.getWidth() - 4 - offsetX);
                    }
                }
                x += offsetX;
            }

            // Trailing ' ', '|' and '^' are left out of the drawn length.
            int k = 0;

            // Catch trailing white space.
            while (this.text.charAt(breakPoints[i + 1] - 1 - k) == '|'
                    || this.text.charAt(breakPoints[i + 1] - 1 - k) == '^'
                    || this.text.charAt(breakPoints[i + 1] - 1 - k) == ' ') {
                k++;
            }

            // Draw the text.
            layer.drawTextRegion(text.substring(0, textLength),
                    breakPoints[i],
                    breakPoints[i + 1] - breakPoints[i] - k,
                    x, y);

            // And move down a line.
            y += layer.getLineHeight();
        }

        // If we are not on the first page, draw the top marker.
        if (currentPage != 0 && this.scrollBar != null && topMarker >= 0) {
            scrollBar.startFrame(this.topMarker, 0);
            // The top marker shows there are earlier pages.
            scrollBar.draw(graphics, this.scrollAnchor, bounds.y);
        }

        // If more pages follow, draw the bottom marker.
        if (pageStarts[currentPage + 1] < text.length()
                && this.scrollBar != null && bottomMarker >= 0) {
            // The bottom marker shows more text follows and sits 1 pixel above the bottom edge.
            scrollBar.startFrame(this.bottomMarker, 0);
            scrollBar.draw(graphics, this.scrollAnchor,
                    bounds.y + bounds.height - this.scrollBar.getHeight() - 1);
        }
    }

    // See if there are more pages.
    public final boolean canScroll() {
        // False only when the first page already holds the whole text.
        if (this.reachedEnd) {
            return false;
        }
        return true;
    }

    // Count the total number of pages.
    public final int getMaxScroll() {
        // Start from the first page.
        int current = 0;
        // Counts pages by laying out each one in turn, up to MAX_PAGES - 2, then steps back to the
        // saved page.
        int saved = currentPage;
        int textEnd = text.length();
        currentPage = 0;

        loop:
        while (pageStarts[current + 1] < textEnd) {
            current++;
            currentPage++;

            // Stop at the last page start that can be stored.
            if (current >= MAX_PAGES - 2) {
                // A page number past this could not store its next page start.
                break loop;
            }

            layout();
        }

        // Reset the 'page'.
        while (currentPage > saved) {
            currentPage--;
            layout();
        }

        return current;
    }

    /**
     * Returns the currently displayed page.
     */
    public final int getScrollPos() {
        return this.currentPage;
    }
}
