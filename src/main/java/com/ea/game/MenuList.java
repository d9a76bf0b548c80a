/*
 * Keeps a fixed-capacity menu of items in flat int arrays, works out their sizes and positions,
 * paints them, and turns key actions into focus, option and command changes. Callers size it with
 * setCapacity, and with setMaxRows before adding table rows. They add items with addOption,
 * addItem or addRow, set fonts, frames and sizes, then call layout. layoutValid gates content
 * painting, input and value queries until layout succeeds, and several setters clear it again.
 * Drawing runs through paintFrame for the background and title, then paintContent for the clipped
 * items and the scroll arrows or paged scroll bar. handleAction moves focusIndex, keeps it in view
 * through clampScrollOffset, and reports choices to GameStateMachine.handleCommand.
 */
package com.ea.game;

import javax.microedition.lcdui.Image;
import unnamed.TextBuffer;

/**
 * Items are addressed by index: item i keeps its data at itemData[i*7] and its geometry at
 * itemLayout[i*7]. Table rows are items of type 6 whose id slot holds the row index into rowTexts.
 */
class MenuList
{

    /**
     * Capacity set by setCapacity; addOption drops items once itemCount reaches it, and repeatMove
     * uses it as its retry limit.
     */
    private int maxItems;
    private int itemCount;
    /**
     * Index of the focused item, -1 after clear until layout sets it to 0; painting and input read
     * itemData[focusIndex*7] directly, so it must be a valid index once layout has run.
     */
    int focusIndex;
    /**
     * Focus before the last move; handleAction restores it when a move would land on an
     * unfocusable end item.
     */
    private int previousFocusIndex;
    // Seven ints per item: type, id, text id, first option text id, option count, selected option, flags.
    int[] itemData;
    /**
     * Menu-wide command ids for keys 5 and 0; -1 leaves those keys to the focused item or does
     * nothing.
     */
    int backId;
    int selectId;
    // Seven ints per item: x, y, value x, background x, background y, width, height.
    private int[] itemLayout;
    /**
     * Mode 2, the default, shows one item at a time with every item placed at y 0; mode 0 stacks
     * the items in a scrolling vertical list.
     */
    private int layoutMode;
    /**
     * 0 centers items and 1 places them at padding from the left; table rows also accept 2 for
     * right alignment.
     */
    private int itemAlign;
    /**
     * Reused by paintContent, first as the clip that includes the header row and then as the
     * scroll area, which the scroll arrows are placed against.
     */
    private Rect viewBounds = new Rect();
    /**
     * itemFont and focusFont must both be set before layout will run; titleFont is needed only to
     * show a title.
     */
    private TextLayer itemFont;
    private TextLayer focusFont;
    private TextLayer titleFont;
    /**
     * Cleared by clear, by item additions and by several setters. layout does nothing while it is
     * set, and content painting, handleAction and getOptionValue do nothing while it is clear.
     */
    boolean layoutValid;
    /**
     * Lets focus, paging and arrow display roll over from one end of the list to the other.
     */
    private boolean wrapAround;
    /**
     * When set, option values cycle past their ends; otherwise they stop at the first or last
     * option.
     */
    private boolean wrapOptions;
    /**
     * A framed menu takes its whole available size and draws its background through
     * GameStateMachine.drawFrame instead of the fill colors.
     */
    boolean framed;
    /**
     * Passed to tiles.update for item backgrounds, markers and arrows before each is drawn.
     */
    int elapsed;
    /**
     * Set by layout when list-mode content is taller than the visible height.
     */
    private boolean scrollable;
    /**
     * The list paint loop starts at this index; it moves only when focus scrolls the view up to an
     * item.
     */
    private int firstVisibleIndex;
    /**
     * Pixels the list is shifted up, kept between 0 and maxScrollOffset by clampScrollOffset.
     */
    private int scrollOffset;
    private int maxScrollOffset;
    /**
     * Horizontal shift of the table rows, always zero or negative, changed by keys 12 and 13.
     */
    private int columnScrollX;
    private int columnIndex;
    /**
     * Page shown by a vertical paged scroll bar, stepped by keys 10 and 11 between 0 and
     * pageCount.
     */
    private int pageIndex;
    /**
     * Anchor point: the top-left corner for draw, and the center for drawCentered and drawTitle.
     */
    int originX;
    int originY;
    /**
     * Width of the item area after layout; getWidth returns it.
     */
    private int contentWidth;
    /**
     * Height of the visible item area, excluding the title and any header row.
     */
    int contentHeight;
    /**
     * Size given by setSize; layout caps the content size with it, and a framed menu uses all of
     * it.
     */
    private int availWidth;
    private int availHeight;
    /**
     * Lower bounds for the content size, from setMinSize.
     */
    private int minWidth;
    private int minHeight;
    /**
     * Horizontal inset, vertical gap between items and lines, and the gap added after labels and
     * options when measuring widths.
     */
    private int padding;
    private int spacing;
    private int indent;
    int blinkTimer;
    /**
     * When set, items flagged with bit 11 draw their label in the focus font.
     */
    boolean useAltFont;
    /**
     * Paged menus show a scroll bar with a thumb instead of the previous and next arrows.
     */
    boolean paged;
    /**
     * When set, layout keeps the bar position and length given by placeScrollBar.
     */
    boolean fixedScrollBar;
    /**
     * 0 gives a vertical scroll bar; 1 gives a horizontal one, which follows columnIndex for table
     * columns.
     */
    private int orientation;
    /**
     * Animation frames drawn at the two ends of the paged scroll bar.
     */
    private int startArrowIndex;
    private int endArrowIndex;
    private int scrollBarColor;
    private int thumbColor;
    /**
     * Lengths of the scroll bar end frames, measured along the bar.
     */
    private int startArrowSize;
    private int endArrowSize;
    private int scrollBarX;
    private int scrollBarY;
    /**
     * -1 until layout or placeScrollBar sets it.
     */
    private int scrollBarLength;
    /**
     * One page's share of the bar between its end frames.
     */
    private int thumbLength;
    /**
     * Highest page, column or item position the thumb can take, set by layout.
     */
    private int pageCount;
    private Rect scrollBarBounds;
    private Rect thumbBounds;
    /**
     * Source of the background, icon and arrow frames; each frame index below is -1 when unused.
     */
    private Animation tiles;
    /**
     * Frames drawn behind unfocused and focused items.
     */
    private int backgroundIndex;
    private int focusBackgroundIndex;
    /**
     * Frames drawn on each side of an option item's value, and beside the focused item in one-item
     * mode.
     */
    private int leftArrowIndex;
    private int rightArrowIndex;
    /**
     * Arrows drawn at the right of a scrolling list while more items lie above or below.
     */
    private int prevIndex;
    private int nextIndex;
    /**
     * Marker frames drawn at the left and right edges of items.
     */
    private int leftIconIndex;
    private int rightIconIndex;
    Image caption;
    /**
     * Colors are -1 for none; clear resets them to -1.
     */
    private int fillColor;
    private int outlineColor;
    /**
     * Band color behind the title line.
     */
    int highlightColor;
    /**
     * Band colors behind items flagged with bit 10; the second is used for the focused item.
     */
    private int optionColor;
    private int focusOptionColor;
    private TextBuffer titleText;
    /**
     * Used to right-align the title.
     */
    private int titleAreaWidth;
    private int titleTextWidth;
    /**
     * Title line height plus one spacing above and one below; it is taken off the height available
     * to the items.
     */
    private int titleAreaHeight;
    /**
     * Size of the background that paintFrame fills.
     */
    private int layoutWidth;
    private int layoutHeight;
    /**
     * 1 aligns the title left and 2 right; any other value centers it. titleOffset is then added
     * to its x.
     */
    int titleAlign;
    int titleOffset;
    /**
     * Number of text lines in each table row; addRow sets it to 1.
     */
    private int rowLineCounts[];
    private int columnCount;
    /**
     * Offset of each row's first cell in its rowTexts array; cell (line, column) sits at start +
     * line * columnCount + column.
     */
    private int rowStarts[];
    private TextBuffer rowTexts[][];
    /**
     * Widest cell in each column, recomputed from all row texts at every layout; the array comes
     * from the ResourceManager int array pool.
     */
    private int columnWidths[];
    private int maxRows;
    private int rowCount;
    /**
     * Index of the table row flagged as a header with bit 4, or -1. That row is painted above the
     * scroll area and left out of the scrolling height.
     */
    private int headerItem;
    /**
     * Sizes of the marker and arrow frames, refreshed by measureArrows; each is 0 when its frame
     * is unset or there is no animation.
     */
    private int leftIconWidth;
    private int rightIconWidth;
    private int leftArrowWidth;
    private int rightArrowWidth;
    private int leftIconHeight;
    private int rightIconHeight;
    private int leftArrowHeight;
    private int rightArrowHeight;
    /**
     * Label text of each item, fetched once when the item is added; null for table rows.
     */
    private TextBuffer itemLabels[];
    /**
     * Only checked for null: handleAction sends item-select and focus-change commands only while a
     * host is set, and moveSelection does not check it.
     */
    private GameCanvas host;
    /**
     * Reused buffer that paintContent loads each item's text into.
     */
    private TextBuffer scratchText;

    /**
     * Sets the defaults: one-item mode, centered items, 5 px padding, spacing and indent, and
     * every frame unset. clear runs while maxRows is still 0, so its row loop touches no array.
     */
    public MenuList()
    {
        new Rect();
        scrollBarBounds = new Rect();
        thumbBounds = new Rect();
        itemLabels = null;
        scratchText = new TextBuffer();
        itemAlign = 0;
        titleAlign = 0;
        layoutMode = 2;
        wrapOptions = true;
        indent = 5;
        spacing = 5;
        padding = 5;
        focusBackgroundIndex = -1;
        backgroundIndex = -1;
        rightArrowIndex = -1;
        leftArrowIndex = -1;
        nextIndex = -1;
        prevIndex = -1;
        rightIconIndex = -1;
        leftIconIndex = -1;
        scrollBarLength = -1;
        pageIndex = 0;
        blinkTimer = 0;
        useAltFont = false;
        viewBounds.set(0, 0, 0, 0);
        clear();
    }

    /**
     * Allocates the table row arrays, and must run before addRow. When rows were already
     * allocated, clearRows first returns the column width array to the pool.
     */
    public final void setMaxRows(int rows)
    {
        if(this.maxRows > 0)
        {
            clearRows();
            rowTexts = null;
            rowLineCounts = null;
            rowStarts = null;
        }
        this.maxRows = 20;
        rowCount = 0;
        columnCount = 0;
        rowTexts = new TextBuffer[this.maxRows][];
        rowLineCounts = new int[this.maxRows];
        rowStarts = new int[this.maxRows];
        columnWidths = null;
        for(int row = 0; row < this.maxRows; row++)
            rowTexts[row] = null;

    }

    /**
     * Scrolls just enough to show the focused item: up to its top if it starts above the view, or
     * down until its bottom meets the view's bottom if it ends below. With contentHeight 100, an
     * item at y 120 that is 20 high gives scrollOffset 140 - 100 = 40. The result is then kept
     * between 0 and maxScrollOffset.
     */
    private void clampScrollOffset()
    {
        if(!scrollable)
            return;
        int base = focusIndex * 7;
        if(itemLayout[base + 1] < scrollOffset)
        {
            // Painting starts from this item, so the items above the new top are skipped.
            firstVisibleIndex = focusIndex;
            scrollOffset = itemLayout[base + 1];
        }
        if(itemLayout[base + 1] + itemLayout[base + 6] > contentHeight + scrollOffset)
            scrollOffset = (itemLayout[base + 1] + itemLayout[base + 6]) - contentHeight;
        if(scrollOffset < 0)
            scrollOffset = 0;
        else
        if(scrollOffset > maxScrollOffset)
            scrollOffset = maxScrollOffset;
    }

    // Moves the focus until the view scrolls or the item count is used up.
    private void repeatMove(int key)
    {
        // Without scrolling there is nothing to page, so the key does nothing. Otherwise each call
        // moves focus by one focusable item, and the loop ends at the first call that changes
        // scrollOffset.
        if(!scrollable)
            return;
        int startOffset = scrollOffset;
        // Bounding the loop by maxItems stops it at a list end, where the offset can no longer
        // change.
        for(int tries = maxItems; tries > 0 && scrollOffset == startOffset; tries--)
            handleAction(key);

    }

    /**
     * Empties the items and the title, and resets focus, scroll, paging and colors. Item capacity,
     * fonts, frames and sizes are kept, so the menu can be refilled straight away.
     */
    final void clear()
    {
        previousFocusIndex = -1;
        focusIndex = -1;
        itemCount = 0;
        backId = -1;
        selectId = -1;
        layoutValid = false;
        scrollOffset = 0;
        firstVisibleIndex = 0;
        columnScrollX = 0;
        columnIndex = 0;
        caption = null;
        fillColor = -1;
        outlineColor = -1;
        highlightColor = -1;
        optionColor = -1;
        focusOptionColor = -1;
        titleText = null;
        scrollBarLength = -1;
        pageIndex = 0;
        clearRows();
    }

    /**
     * Drops every row's texts and returns the column width array to the pool. columnCount goes to
     * 0, so setColumns is needed before new rows are measured.
     */
    private void clearRows()
    {
        for(int row = 0; row < maxRows; row++)
        {
            rowTexts[row] = null;
            if(columnWidths != null)
                ResourceManager.pushIntArray(columnWidths);
            columnWidths = null;
            columnCount = 0;
        }

        rowCount = 0;
    }

    /**
     * Measures every item and assigns positions in a fixed order: column widths, frame sizes,
     * title, each item's size and top, content size, scrollability, the cut of the visible height,
     * x positions, and then paging and scroll bar geometry. Returns early, leaving layoutValid
     * clear, when either item font is missing.
     */
    final void layout()
    {
        if(layoutValid)
            return;
        if(itemFont == null || focusFont == null)
            return;
        headerItem = -1;
        // Column widths must be known before getItemWidth sums them for the row items.
        if(rowCount > 0)
        {
            for(int column = 0; column < columnCount; column++)
                columnWidths[column] = 0;

            for(int item = 0; item < itemCount; item++)
            {
                int base = item * 7;
                if(itemData[base] == 6)
                {
                    int row = itemData[base + 1];
                    for(int line = 0; line < rowLineCounts[row]; line++)
                    {
                        for(int column = 0; column < columnCount; column++)
                        {
                            TextBuffer text = rowTexts[row][rowStarts[row] + line * columnCount + column];
                            int width;
                            // The first line of a header row is drawn in the focus font, so it is
                            // measured in that font too.
                            if(line == 0 && ResourceManager.testBit(itemData[base + 6], 4))
                            {
                                width = focusFont.measureText(text);
                                headerItem = item;
                            } else
                            {
                                width = itemFont.measureText(text);
                            }
                            if(width > columnWidths[column])
                                columnWidths[column] = width;
                        }

                    }

                }
            }

        }
        // Refreshes the cached icon and arrow sizes that the widths below depend on.
        measureArrows();
        int totalHeight = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        int backgroundHeight = 0;
        int backgroundWidth = 0;
        int scrollArrowWidth = 0;
        // The background frame's size gives each item a minimum slot height, and its width sets a
        // minimum content width.
        if(backgroundIndex >= 0)
        {
            tiles.startFrame(backgroundIndex, 0);
            backgroundWidth = tiles.getWidth();
            backgroundHeight = tiles.getHeight();
        }
        if(titleText != null && titleFont != null)
        {
            titleAreaWidth = titleFont.measureText(titleText);
            titleAreaHeight = titleFont.getLineHeight() + spacing * 2;
            titleTextWidth = titleFont.measureText(titleText);
        } else
        {
            titleTextWidth = 0;
            titleAreaHeight = 0;
        }
        for(int item = 0; item < itemCount; item++)
        {
            int base = item * 7;
            int height = 0;
            height = getItemHeight(item);
            int width = getItemWidth(item);
            if(width > maxWidth)
                maxWidth = width;
            if(height > maxHeight)
                maxHeight = height;
            itemLayout[base + 5] = width;
            itemLayout[base + 6] = height;
            // In one-item mode every item sits at the top, since only the focused one is shown.
            if(layoutMode == 2)
            {
                itemLayout[base + 1] = 0;
                itemLayout[base + 4] = 0;
            } else
            if(height < backgroundHeight)
            {
                // An item shorter than the background is centered inside it: with a 30 px
                // background and a 20 px item at total 0, the background sits at 0 and the item at
                // 0 + 15 - 10 = 5.
                itemLayout[base + 4] = totalHeight;
                itemLayout[base + 1] = (totalHeight + (backgroundHeight >> 1)) - (height >> 1);
            } else
            {
                // A taller item takes the slot itself, and the background is centered on it
                // instead.
                itemLayout[base + 1] = totalHeight;
                itemLayout[base + 4] = (totalHeight + (height >> 1)) - (backgroundHeight >> 1);
            }
            // x is filled in later, once the content width is known.
            itemLayout[base] = 0;
            // Only type 2 items advance by the full background height and widen the content to the
            // background width.
            if(itemData[item * 7] == 2)
            {
                height = backgroundHeight <= height ? height : backgroundHeight;
                maxWidth = backgroundWidth <= maxWidth ? maxWidth : backgroundWidth;
            }
            totalHeight += height + spacing;
        }

        // Removes the spacing after the last item: three 20 px items with spacing 5 give 75 - 5 =
        // 70.
        if(totalHeight > 0)
            totalHeight -= spacing;
        contentWidth = ResourceManager.clamp(maxWidth, minWidth, availWidth);
        // One-item mode only needs room for the tallest item. List mode subtracts the header row,
        // because paintContent draws it above the scroll area.
        if(layoutMode == 2)
            contentHeight = maxHeight;
        else
            contentHeight = totalHeight - (headerItem < 0 ? 0 : focusFont.getLineHeight() + spacing);
        contentHeight = ResourceManager.clamp(contentHeight, minHeight, availHeight - titleAreaHeight);
        layoutWidth = contentWidth;
        // The frame height adds the header row back in.
        layoutHeight = contentHeight + (headerItem == -1 ? 0 : focusFont.getLineHeight());
        layoutWidth = ResourceManager.clamp(maxWidth, minWidth, availWidth);
        if(framed)
        {
            layoutWidth = availWidth;
            layoutHeight = availHeight;
        }
        // The scroll arrows sit at the right edge. x positions are therefore worked out in a width
        // narrowed by the widest arrow, and the width is restored afterwards.
        if(layoutMode != 2 && contentHeight < totalHeight)
        {
            scrollable = true;
            if(tiles != null)
            {
                if(prevIndex >= 0)
                {
                    tiles.startFrame(prevIndex, 0);
                    scrollArrowWidth = tiles.getWidth();
                }
                if(nextIndex >= 0)
                {
                    tiles.startFrame(nextIndex, 0);
                    if(tiles.getWidth() > scrollArrowWidth)
                        scrollArrowWidth = tiles.getWidth();
                }
            }
            contentWidth -= scrollArrowWidth;
        } else
        {
            scrollable = false;
        }
        if(scrollable)
        {
            // Cut the visible height at the item crossing the bottom edge.
            for(int item = 0; item < itemCount; item++)
            {
                int base = item * 7;
                int top = itemLayout[base + 1];
                int bottom = top + itemLayout[base + 6];
                // With 100 px available below the title, an item spanning 90 to 110 sets the
                // visible height to 90 - 5 = 85 with spacing 5, so the partly visible item is left
                // out.
                if(availHeight - titleAreaHeight <= bottom && availHeight - titleAreaHeight >= top)
                {
                    contentHeight = itemLayout[base + 1] - spacing;
                    break;
                }
            }

        }
        for(int item = 0; item < itemCount; item++)
        {
            int base = item * 7;
            // -1 means no value column; paintContent draws no value text for such items.
            itemLayout[base + 2] = -1;
            if(layoutMode == 2)
            {
                // One-item mode centers each item horizontally.
                int left = (contentWidth - itemLayout[base + 5]) >> 1;
                itemLayout[base] = left;
                continue;
            }
            switch(itemData[item * 7])
            {
            case 1:
            case 2:
                if(itemAlign == 0)
                {
                    // Centers the background in the content, then the label in the background:
                    // width 200, background 120 and label 60 give background x 40 and label x 40 +
                    // 60 - 30 = 70.
                    int center = contentWidth >> 1;
                    if(backgroundIndex >= 0)
                    {
                        int left = center - (backgroundWidth >> 1);
                        itemLayout[base + 3] = left;
                        left += backgroundWidth >> 1;
                        left -= itemLayout[base + 5] >> 1;
                        itemLayout[base] = left;
                    } else
                    {
                        int left = center - (itemLayout[base + 5] >> 1);
                        itemLayout[base + 3] = left;
                        itemLayout[base] = left;
                    }
                } else
                if(itemAlign == 1)
                {
                    // Left-aligned items start at padding, with a second padding when they sit
                    // inside a background.
                    itemLayout[base + 3] = padding;
                    itemLayout[base] = padding;
                    if(backgroundWidth > 0)
                        itemLayout[base] += padding;
                }
                break;

            case 6:
                switch(itemAlign)
                {
                case 0:
                    itemLayout[base] = (contentWidth >> 1) - (itemLayout[base + 5] >> 1);
                    break;

                case 1:
                    itemLayout[base] = 0;
                    break;

                case 2:
                    // Right-aligned rows end one padding short of the content edge.
                    itemLayout[base] = contentWidth - padding - itemLayout[base + 5];
                    break;
                }
                break;

            case 4:
            case 5:
                // Option items span the full width, and their value is right-aligned before the
                // arrows: width 200, value 40, arrows 10 each and padding 5 give value x 200 - 40
                // - 30 = 130.
                itemLayout[base + 5] = contentWidth;
                itemLayout[base] = 0;
                if(itemData[base] == 5)
                    itemLayout[base + 2] = contentWidth - itemFont.measureText(makeValueText(item)) - (leftArrowWidth + rightArrowWidth + padding * 2);
                else
                    itemLayout[base + 2] = contentWidth - itemFont.measureText(GameCanvas.getText(itemData[item * 7 + 3] + itemData[item * 7 + 5])) - (leftArrowWidth + rightArrowWidth + padding * 2);
                break;
            }
        }

        if(scrollable)
        {
            contentWidth += scrollArrowWidth;
            // The furthest the list can scroll: the full stacked height less the visible height.
            maxScrollOffset = totalHeight - contentHeight;
            if(paged)
            {
pages:
                {
                    // Without table columns each item counts as one page, and the thumb follows
                    // focusIndex.
                    if(columnCount <= 0)
                    {
                        pageCount = itemCount - 1;
                        break pages;
                    }
                    // Horizontal paging over columns simulates pressing forward until columnIndex
                    // stops growing. It takes that last index as pageCount and puts the view back
                    // at column 0.
                    if(orientation == 1)
                    {
                        // Step through the columns until the scroll position stops changing.
                        int lastColumn = -1;
                        int pass = 0;
                        while(true)
                        {
                            int step = 0;
                            if(pass != 0)
                                step = 1;
                            int visibleWidth = columnWidths[columnCount - 1];
                            int firstVisible = columnCount - 2;
                            columnIndex += step;
                            columnIndex = ResourceManager.clamp(columnIndex, 0, columnCount - 1);
                            // Gathers, from the end, the columns that fit together within
                            // availWidth. The width of the leading columns left over, as a
                            // negative value, is how far the rows may shift left.
                            for(; firstVisible >= 0 && visibleWidth + columnWidths[firstVisible] + padding < availWidth; firstVisible--)
                                visibleWidth += columnWidths[firstVisible] + padding;

                            int hiddenWidth = 0;
                            for(int column = 0; column < firstVisible + 1; column++)
                                hiddenWidth -= columnWidths[column] + padding;

                            int minScroll = hiddenWidth - (padding + leftIconWidth);
                            columnScrollX = 0;
                            // Shifts left by the width of every column before columnIndex plus one
                            // padding each, so that column lands at the left edge unless the limit
                            // above stops it.
                            for(int column = 0; column < columnIndex; column++)
                                columnScrollX -= columnWidths[column];

                            columnScrollX -= padding * columnIndex;
                            columnScrollX = ResourceManager.clamp(columnScrollX, minScroll, 0);
                            if(lastColumn == columnIndex)
                            {
                                columnIndex = 0;
                                pageCount = lastColumn;
                                columnIndex = 0;
                                columnScrollX = 0;
                                break pages;
                            }
                            lastColumn = columnIndex;
                            pass++;
                        }
                    }
                    int pages = 0;
                    // Vertical paging walks the rows, moving the offset just far enough for each
                    // row bottom that passes the visible edge and counting each move. It stops at
                    // maxScrollOffset and returns the offset to 0.
                    for(int row = 0; row < rowCount; row++)
                    {
                        int base = row * 7;
                        if(itemLayout[base + 1] + itemLayout[base + 6] > contentHeight + scrollOffset)
                        {
                            scrollOffset = (itemLayout[base + 1] + itemLayout[base + 6]) - contentHeight;
                            pages++;
                        }
                        if(scrollOffset >= maxScrollOffset)
                        {
                            pageCount = pages;
                            scrollOffset = 0;
                            break;
                        }
                    }

                }
                // Unless fixed by placeScrollBar, a horizontal bar runs along the bottom of the
                // available area and a vertical bar runs down from the origin.
                if(!fixedScrollBar)
                    if(orientation == 1)
                    {
                        scrollBarX = originX;
                        scrollBarY = availHeight;
                        scrollBarLength = availWidth - originX;
                    } else
                    {
                        scrollBarX = originX;
                        scrollBarY = originY;
                        scrollBarLength = availHeight - originY;
                    }
                // The end frames' sizes along and across the bar set the thumb length and the
                // bar's thickness.
                startArrowSize = 0;
                endArrowSize = 0;
                tiles.startFrame(startArrowIndex, 0);
                tiles.update(0);
                int startBreadth;
                int endBreadth;
                if(orientation == 1)
                {
                    startArrowSize = tiles.getWidth();
                    startBreadth = tiles.getHeight();
                } else
                {
                    startArrowSize = tiles.getHeight();
                    startBreadth = tiles.getWidth();
                }
                tiles.startFrame(endArrowIndex, 0);
                tiles.update(0);
                if(orientation == 1)
                {
                    endArrowSize = tiles.getWidth();
                    endBreadth = tiles.getHeight();
                } else
                {
                    endArrowSize = tiles.getHeight();
                    endBreadth = tiles.getWidth();
                }
                int endsSize = startArrowSize + endArrowSize + 4;
                // The thumb gets an equal share of the bar between its end frames and 4 px of
                // gaps: length 100, end frames 8 each and 4 pages give (100 - 20) / 4 = 20.
                // Math.max keeps a zero page count from dividing by zero.
                thumbLength = (scrollBarLength - endsSize) / Math.max(pageCount, 1);
                // The bar is as thick as the thicker end frame plus 2 px on each side, and the
                // thumb sits 1 px inside it; the thumb's position along the bar is set while
                // painting.
                int breadth = startBreadth <= endBreadth ? endBreadth : startBreadth;
                if(orientation == 0)
                {
                    scrollBarBounds.set(scrollBarX - 2, scrollBarY - 1, breadth + 4, scrollBarLength);
                    thumbBounds.set(scrollBarX - 1, 0, scrollBarBounds.width - 2, thumbLength);
                } else
                {
                    scrollBarBounds.set(scrollBarX - 1, scrollBarY - 2, scrollBarLength, breadth + 4);
                    thumbBounds.set(0, scrollBarY - 1, thumbLength, scrollBarBounds.height - 2);
                }
            }
        }
        // The first layout focuses item 0, without checking whether that item is focusable.
        if(focusIndex == -1)
            focusIndex = 0;
        layoutValid = true;
    }

    /**
     * Draws with originX and originY as the top-left corner; the items start below the title,
     * inset by padding.
     */
    public final void draw(ClipPainter graphics)
    {
        int titleHeight = paintFrame(graphics, originX, originY);
        paintContent(graphics, originX + padding, originY + titleHeight + spacing);
    }

    /**
     * Same as draw, at the given corner instead of the origin.
     */
    public final void drawAt(ClipPainter graphics, int x, int y)
    {
        int titleHeight = paintFrame(graphics, x, y);
        paintContent(graphics, x + padding, y + titleHeight + spacing);
    }

    /**
     * Treats the origin as the center: the frame is centered by layout size and the items by
     * content size, so both stay centered when the two sizes differ.
     */
    public final void drawCentered(ClipPainter graphics)
    {
        int titleHeight = paintFrame(graphics, originX - (layoutWidth >> 1), originY - (layoutHeight >> 1));
        paintContent(graphics, originX - (contentWidth >> 1), (originY - (contentHeight >> 1)) + titleHeight + spacing);
    }

    /**
     * Centers the frame on the origin but places the items from the frame's top, below the title
     * and four spacings.
     */
    public final void drawTitle(ClipPainter graphics)
    {
        int titleHeight = paintFrame(graphics, originX - (layoutWidth >> 1), originY - (layoutHeight >> 1));
        paintContent(graphics, originX - (contentWidth >> 1), (originY - (layoutHeight >> 1)) + titleHeight + (spacing << 2));
    }

    /**
     * Centers the frame on the origin, while the items are centered on x at a fixed vertical
     * position.
     */
    public final void drawAnchoredAt(ClipPainter graphics, int x, int y)
    {
        paintFrame(graphics, originX - (layoutWidth >> 1), originY - (layoutHeight >> 1));
        paintContent(graphics, x - (contentWidth >> 1), 156);
    }

    /**
     * Like drawCentered, but centered on the given point instead of the origin.
     */
    public final void drawCenteredAt(ClipPainter graphics, int x, int y)
    {
        int titleHeight = paintFrame(graphics, x - (layoutWidth >> 1), y - (layoutHeight >> 1));
        paintContent(graphics, x - (contentWidth >> 1), (y - (contentHeight >> 1)) + titleHeight + spacing);
    }

    // Paints the background and the title line; returns the height taken by the title line.
    private int paintFrame(ClipPainter graphics, int x, int y)
    {
        int height = 0;
        // Rects come from the ResourceManager pool, so every obtainRect here is matched by a
        // releaseRect before returning.
        Rect rect = ResourceManager.obtainRect();
        // A framed menu gets the shared frame. Otherwise a fill is painted only when fillColor is
        // set, with an outline when outlineColor is set as well.
        if(framed)
        {
            Rect frame = ResourceManager.obtainRect();
            frame.set(x, y, layoutWidth, layoutHeight);
            GameStateMachine.drawFrame(graphics, frame);
            ResourceManager.releaseRect(frame);
        } else
        if(fillColor != -1)
        {
            rect.set(x, y, layoutWidth, layoutHeight);
            if(outlineColor != -1)
            {
                graphics.fillFramed(rect, outlineColor, fillColor);
            } else
            {
                graphics.fillRect(rect, fillColor);
            }
        }
        if(titleText != null && titleFont != null)
        {
            // The title starts two spacings down and its band is one line high. Only one spacing
            // plus the line height is returned, because every caller adds the other spacing
            // itself.
            y += spacing * 2;
            height += spacing;
            rect.set(x, y, layoutWidth, titleFont.getLineHeight());
            if(highlightColor != -1)
                graphics.fillRect(rect, highlightColor);
            // y moves to the band's middle and the text is drawn half a line above it, so the text
            // fills the band.
            y += rect.height >> 1;
            height += titleFont.getLineHeight();
            int textX;
            switch(titleAlign)
            {
            case 1:
                textX = x + padding;
                break;

            case 2:
                textX = x + (layoutWidth - titleAreaWidth - padding);
                break;

            default:
                textX = (x + (layoutWidth >> 1)) - (titleTextWidth >> 1);
                break;
            }
            textX += titleOffset;
            titleFont.drawText(titleText, textX, y - (titleFont.getLineHeight() >> 1));
        }
        ResourceManager.releaseRect(rect);
        return height;
    }

    /**
     * Draws a table row line by line, each cell centered in its column. Subtraction binds tighter
     * than the shift, so a 30 px text in a 50 px column is inset (50 - 30) >> 1 = 10 px. Items of
     * other types are ignored.
     */
    private void paintRow(int item, int x, int y)
    {
        int base = item * 7;
        if(itemData[base] != 6)
            return;
        int row = itemData[base + 1];
        // Cells start after the left marker frame when there is one.
        int indentX = leftIconWidth <= 0 ? padding : leftIconWidth + padding;
        y += itemLayout[base + 1];
        for(int line = 0; line < rowLineCounts[row]; line++)
        {
            int cellX = x + indentX + itemLayout[base];
            TextLayer font;
            if(line == 0 && ResourceManager.testBit(itemData[base + 6], 4))
                font = focusFont;
            else
                font = itemFont;
            for(int column = 0; column < columnCount; column++)
            {
                TextBuffer text = rowTexts[row][rowStarts[row] + line * columnCount + column];
                int width = font.measureText(text);
                font.drawText(text, cellX + (columnWidths[column] - width >> 1), y);
                cellX += columnWidths[column] + padding;
            }

            // Each further line sits one line height plus spacing lower, matching getItemHeight.
            y += font.getLineHeight() + spacing;
        }

    }

    /**
     * Clips to the content area and draws the items for the current layout mode, shifted by
     * scrollOffset and columnScrollX. Then, outside the clip, it draws the scroll arrows or the
     * paged scroll bar. x and y are the content's top-left corner, below the title.
     */
    private void paintContent(ClipPainter graphics, int x, int y)
    {
        if(!layoutValid)
            return;
        // Horizontal room taken by the left marker and left arrow frames, each with padding, added
        // before labels and values.
        int leftPad = leftIconWidth <= 0 ? 0 : leftIconWidth + padding;
        int valuePad = leftArrowWidth <= 0 ? 0 : leftArrowWidth + padding;
        int headerHeight = headerItem < 0 ? 0 : focusFont.getLineHeight() + spacing;
        viewBounds.set(x, y, layoutWidth, contentHeight + headerHeight);
        // Two clips are pushed: one that includes the header row, then a narrower one for the
        // scroll area; both are popped after the items.
        ClipPainter.pushClip();
        graphics.intersectClip(viewBounds);
        // The header row is painted above the scrolling area.
        if(headerItem >= 0)
        {
            paintRow(headerItem, x + columnScrollX, y);
            y += focusFont.getLineHeight() + spacing;
        }
        viewBounds.set(x, y, layoutWidth, contentHeight);
        ClipPainter.pushClip();
        graphics.intersectClip(viewBounds);
        // Table rows and items share the horizontal column shift.
        int left = x + columnScrollX;
        if(scrollable)
            y -= scrollOffset;
        // Base of the focused item's entries, used for the focus decorations in both modes.
        int focusBase = focusIndex * 7;
        switch(layoutMode)
        {
        case 0:
            if(itemFont == null || focusFont == null)
                return;
            // Items before firstVisibleIndex lie above the view and are skipped; items below the
            // view are still drawn and left to the clip.
            for(int item = firstVisibleIndex; item < itemCount; item++)
            {
                if(item == headerItem)
                    continue;
                int base = item * 7;
                GameCanvas.loadText(itemData[base + 2], scratchText);
                if(scratchText == null)
                    continue;
                int itemHeight = itemLayout[base + 6];
                int itemWidth = itemLayout[base + 5];
                int itemX = itemLayout[base];
                int valueX = itemLayout[base + 2];
                int itemY = itemLayout[base + 1];
                switch(itemData[base])
                {
                case 6:
                    paintRow(item, left, y);
                    break;

                default:
                    {
                        int backgroundFrame;
                        // The focused item uses the focus background frame; flag bit 6 suppresses
                        // the background.
                        if(item == focusIndex)
                            backgroundFrame = focusBackgroundIndex;
                        else
                            backgroundFrame = backgroundIndex;
                        if(backgroundFrame >= 0 && !ResourceManager.testBit(itemData[base + 6], 6))
                        {
                            tiles.startFrame(backgroundFrame, 0);
                            tiles.update(elapsed);
                            tiles.draw(graphics, left + leftPad + itemLayout[base + 3], y + leftPad + itemLayout[base + 4]);
                        }
                        // Flag bit 10 fills a band across the content width behind the item, in
                        // focusOptionColor when the item is focused.
                        if(ResourceManager.testBit(itemData[base + 6], 10))
                        {
                            Rect rect = ResourceManager.obtainRect();
                            rect.set(left, y + itemY, contentWidth, item != focusIndex ? focusFont.getLineHeight() : itemFont.getLineHeight());
                            graphics.fillRect(rect, item != focusIndex ? optionColor : focusOptionColor);
                            ResourceManager.releaseRect(rect);
                        }
                        boolean centeredValue = false;
                        // Flag bit 9 on an item with a value column draws only the value,
                        // centered, instead of the label.
                        if(valueX != -1 && ResourceManager.testBit(itemData[base + 6], 9))
                            centeredValue = true;
                        // The label uses the focus font when the item is focused or has bit 8,
                        // unless bit 1 is set. Otherwise it uses the item font, or the focus font
                        // when bit 11 and useAltFont are both set.
                        if(!centeredValue)
                            if(item != focusIndex && !ResourceManager.testBit(itemData[base + 6], 8) || ResourceManager.testBit(itemData[base + 6], 1))
                            {
                                if(ResourceManager.testBit(itemData[base + 6], 11) && useAltFont)
                                    focusFont.drawText(itemLabels[item], left + itemX + leftPad, y + itemY);
                                else
                                    itemFont.drawText(itemLabels[item], left + itemX + leftPad, y + itemY);
                            } else
                            {
                                focusFont.drawText(itemLabels[item], left + itemX + leftPad, y + itemY);
                            }
                        // A value is drawn only where layout gave the item a value column. Numeric
                        // items show the first value plus the selection; the others show the text
                        // at the first option text id plus the selection.
                        if(valueX != -1)
                            if(itemData[base] == 5)
                            {
                                itemFont.drawText(makeValueText(item), left + valueX + valuePad, y + itemY);
                            } else
                            {
                                if(!ResourceManager.testBit(itemData[base + 6], 9))
                                {
                                    itemFont.drawText(GameCanvas.getText(itemData[base + 3] + itemData[base + 5]), left + valueX + valuePad, y + itemY);
                                } else
                                {
                                    int centerX = (contentWidth >> 1) - (itemFont.measureText(GameCanvas.getText(itemData[base + 3] + itemData[base + 5])) >> 1);
                                    if(item == focusIndex)
                                        focusFont.drawText(GameCanvas.getText(itemData[base + 3] + itemData[base + 5]), left + centerX, y + itemY);
                                    else
                                        itemFont.drawText(GameCanvas.getText(itemData[base + 3] + itemData[base + 5]), left + centerX, y + itemY);
                                }
                            }
                        if(tiles == null)
                            break;
                        if(GameCanvas.getText(itemData[base + 2]) == null)
                            break;
                        if(itemData[base] == 5)
                            itemFont.drawText(makeValueText(item), left + valueX + valuePad, y + itemY);
                        // Flag bit 7 keeps markers and arrows off this item.
                        if(ResourceManager.testBit(itemData[base + 6], 7))
                            break;
                        // Marker frames are centered on the item height: a 16 px frame on a 10 px
                        // item gives offset 3 and is drawn 3 px above the item's top.
                        if(leftIconIndex >= 0)
                        {
                            tiles.startFrame(leftIconIndex, 0);
                            tiles.update(elapsed);
                            int offsetY = (leftIconHeight - itemHeight) >> 1;
                            tiles.draw(graphics, left + itemX, y + itemY - offsetY);
                        }
                        if(rightIconIndex >= 0)
                        {
                            tiles.startFrame(rightIconIndex, 0);
                            tiles.update(elapsed);
                            int offsetY = (rightIconHeight - itemHeight) >> 1;
                            tiles.draw(graphics, (left + itemX + itemWidth) - rightIconWidth, y + itemY - offsetY);
                        }
                        // The option arrows follow the focused item's geometry. They are drawn
                        // only when it has options and a label text, and lacks bit 9.
                        if(itemData[focusBase + 4] <= 0 || GameCanvas.getText(itemData[focusBase + 2]) == null || ResourceManager.testBit(itemData[base + 6], 9))
                            break;
                        if(leftArrowIndex >= 0)
                        {
                            tiles.startFrame(leftArrowIndex, 0);
                            tiles.update(elapsed);
                            int offsetY = (leftArrowHeight - itemLayout[focusBase + 6]) >> 1;
                            tiles.draw(graphics, left + itemLayout[focusBase + 2], (y + itemLayout[focusBase + 1]) - offsetY);
                        }
                        if(rightArrowIndex < 0)
                            break;
                        tiles.startFrame(rightArrowIndex, 0);
                        tiles.update(elapsed);
                        int offsetY = (rightArrowHeight - itemLayout[focusBase + 6]) >> 1;
                        tiles.draw(graphics, (left + itemLayout[focusBase] + itemLayout[focusBase + 5]) - rightArrowWidth, (y + itemLayout[focusBase + 1]) - offsetY);
                        break;
                    }
                }
            }

            // The focused item, if focusable, gets its markers and arrows again after the loop,
            // drawn over the other items. With a background frame they are placed around the
            // background rather than the label.
            if(tiles != null && ResourceManager.testBit(itemData[focusBase + 6], 3) && !ResourceManager.testBit(itemData[focusBase + 6], 7))
            {
                int focusHeight = itemLayout[focusBase + 6];
                int focusWidth = itemLayout[focusBase + 5];
                int focusX = itemLayout[focusBase];
                int focusValueX = itemLayout[focusBase + 2];
                int focusY = itemLayout[focusBase + 1];
                if(backgroundIndex >= 0)
                {
                    tiles.startFrame(backgroundIndex, 0);
                    focusHeight = tiles.getHeight();
                    focusWidth = tiles.getWidth();
                    focusX = itemLayout[focusBase + 3];
                    focusY = itemLayout[focusBase + 4];
                }
                if(leftIconIndex >= 0)
                {
                    tiles.startFrame(leftIconIndex, 0);
                    tiles.update(elapsed);
                    int offsetY = (leftIconHeight - focusHeight) >> 1;
                    tiles.draw(graphics, left + focusX, y + focusY - offsetY);
                }
                if(rightIconIndex >= 0)
                {
                    tiles.startFrame(rightIconIndex, 0);
                    tiles.update(elapsed);
                    int offsetY = (rightIconHeight - focusHeight) >> 1;
                    tiles.draw(graphics, (left + focusX + focusWidth) - rightIconWidth, y + focusY - offsetY);
                }
                if(itemData[focusBase + 4] > 0 && GameCanvas.getText(itemData[focusBase + 2]) != null && !ResourceManager.testBit(itemData[focusBase + 6], 9))
                {
                    if(leftArrowIndex >= 0)
                    {
                        tiles.startFrame(leftArrowIndex, 0);
                        tiles.update(elapsed);
                        int offsetY = (leftArrowHeight - focusHeight) >> 1;
                        tiles.draw(graphics, left + focusValueX, y + focusY - offsetY);
                    }
                    if(rightArrowIndex >= 0)
                    {
                        tiles.startFrame(rightArrowIndex, 0);
                        tiles.update(elapsed);
                        int offsetY = (rightArrowHeight - focusHeight) >> 1;
                        tiles.draw(graphics, (left + focusX + focusWidth) - rightArrowWidth, y + focusY - offsetY);
                    }
                }
            }
            break;

        // One-item mode draws only the focused item. Its left arrow shows while there is an
        // earlier item or wrapping is on, and its right arrow while there is a later item or
        // wrapping is on.
        case 2:
            itemFont.drawText(GameCanvas.getText(itemData[focusBase + 2]), left + itemLayout[focusBase] + valuePad, y + itemLayout[focusBase + 1]);
            if(tiles != null)
            {
                if((focusIndex > 0 || wrapAround) && leftArrowIndex >= 0)
                {
                    tiles.startFrame(leftArrowIndex, 0);
                    int offsetY = (tiles.getHeight() - itemLayout[focusBase + 6]) >> 1;
                    tiles.draw(graphics, left + itemLayout[focusBase], y + itemLayout[focusBase + 1] - offsetY);
                }
                if((focusIndex < itemCount - 1 || wrapAround) && rightArrowIndex >= 0)
                {
                    tiles.startFrame(rightArrowIndex, 0);
                    int offsetY = (tiles.getHeight() - itemLayout[focusBase + 6]) >> 1;
                    tiles.draw(graphics, (left + itemLayout[focusBase] + itemLayout[focusBase + 5]) - rightArrowWidth, y + itemLayout[focusBase + 1] - offsetY);
                }
            }
            break;
        }
        // Pops both clips pushed above, so the arrows and scroll bar are drawn outside the content
        // clip.
        graphics.popClip();
        graphics.popClip();
        if(tiles == null)
            return;
        // viewBounds now holds the scroll area, so the arrows sit at its top-right and
        // bottom-right corners. Each shows only while there is more to scroll that way or wrapping
        // is on.
        if(!paged && scrollable)
        {
            if(prevIndex >= 0 && (scrollOffset > 0 || wrapAround))
            {
                tiles.startFrame(prevIndex, 0);
                tiles.update(elapsed);
                tiles.draw(graphics, (viewBounds.x + viewBounds.width) - tiles.getWidth() - padding, viewBounds.y);
            }
            if(nextIndex >= 0 && (scrollOffset < maxScrollOffset || wrapAround))
            {
                tiles.startFrame(nextIndex, 0);
                tiles.update(elapsed);
                tiles.draw(graphics, (viewBounds.x + viewBounds.width) - tiles.getWidth() - padding, (viewBounds.y + viewBounds.height) - tiles.getHeight());
            }
        } else
        if(paged && scrollable && startArrowIndex >= 0 && endArrowIndex >= 0)
        {
            graphics.drawRect(scrollBarBounds, scrollBarColor);
            tiles.startFrame(startArrowIndex, 0);
            tiles.update(0);
            tiles.draw(graphics, scrollBarX, scrollBarY);
            tiles.startFrame(endArrowIndex, 0);
            tiles.update(0);
            // With table columns the thumb tracks pageIndex on a vertical bar and columnIndex on a
            // horizontal one; without columns it tracks focusIndex.
            int position = 0;
            if(columnCount > 0)
                position = orientation != 1 ? pageIndex : columnIndex;
            else
                position = focusIndex;
            if(orientation == 1)
            {
                tiles.draw(graphics, (scrollBarX + scrollBarLength) - (endArrowSize + 2), scrollBarY);
                // The thumb steps one thumb length per position after the start frame and a 4 px
                // gap, and is pulled back if it would reach the end frame. Bar x 0 and width 100,
                // start frame 8, thumb 20 at position 4 gives x 92; its end at 112 is 21 past 91,
                // so it moves to 71.
                thumbBounds.x = scrollBarBounds.x + startArrowSize + 4 + thumbLength * position;
                if(thumbBounds.x + thumbBounds.width > (scrollBarBounds.x + scrollBarBounds.width) - (endArrowSize + 1))
                {
                    int overflow = (thumbBounds.x + thumbBounds.width) - ((scrollBarBounds.x + scrollBarBounds.width) - (endArrowSize + 1));
                    thumbBounds.x -= overflow;
                }
            } else
            {
                tiles.draw(graphics, scrollBarX, (scrollBarY + scrollBarLength) - (endArrowSize + 2));
                thumbBounds.y = scrollBarBounds.y + startArrowSize + 4 + thumbLength * position;
                if(thumbBounds.y + thumbBounds.height > (scrollBarBounds.y + scrollBarBounds.height) - (endArrowSize + 1))
                {
                    int overflow = (thumbBounds.y + thumbBounds.height) - ((scrollBarBounds.y + scrollBarBounds.height) - (endArrowSize + 1));
                    thumbBounds.y -= overflow;
                }
            }
            graphics.fillRect(thumbBounds, thumbColor);
        }
    }

    /**
     * Returns the width an item needs, or 0 for an index outside the items. Types 4 and 5 add
     * their arrows plus two paddings, then share the type 3 sizing: label plus indent, widest
     * option plus indent, and the marker frames with two paddings. Label 50, indent 5, widest
     * option 40, no markers, arrows 8 each and padding 5 give 55 + 45 + (26 + 10) = 136.
     */
    private int getItemWidth(int item)
    {
        int width = 0;
        if(item < 0 || item >= itemCount)
            return 0;
        measureArrows();
        int base = item * 7;
        int arrowsWidth = 0;
        switch(itemData[item * 7])
        {
        case 1:
        case 2:
            if(itemFont != null)
                width = itemFont.measureText(itemLabels[item]);
            break;

        case 4:
        case 5:
            arrowsWidth = leftArrowWidth + rightArrowWidth;
            if(arrowsWidth > 0)
                arrowsWidth += padding * 2;
            // fall through

        case 3:
            {
                // Flag bit 5 makes the item span the available width, less the arrows and two
                // paddings.
                if(ResourceManager.testBit(itemData[base + 6], 5))
                {
                    width = availWidth - arrowsWidth - padding * 2;
                    break;
                }
                int frameWidth = arrowsWidth + (leftIconWidth + rightIconWidth + (padding << 1));
                if(itemFont != null)
                {
                    int labelWidth = itemFont.measureText(GameCanvas.getText(itemData[base + 2])) + indent;
                    int firstOption = itemData[base + 3];
                    int optionWidth = -1;
                    for(int option = 0; option < itemData[base + 4]; option++)
                    {
                        int candidate;
                        // Numeric items measure each generated number; the others measure the text
                        // at the first option id plus the index.
                        if(itemData[base] == 5)
                            candidate = itemFont.measureText(makeNumberText(item, option)) + indent;
                        else
                            candidate = itemFont.measureText(GameCanvas.getText(firstOption + option)) + indent;
                        if(optionWidth < candidate)
                            optionWidth = candidate;
                    }

                    width = labelWidth + optionWidth;
                }
                width += frameWidth;
                break;
            }

        case 0:
            return 0;

        // Table rows need every column width plus one padding each, plus padding on both sides;
        // the widths come from the current layout pass.
        case 6:
            if(rowTexts != null && columnCount > 0)
            {
                for(int column = 0; column < columnCount; column++)
                    width += columnWidths[column] + padding;

                width += padding << 1;
            }
            break;
        }
        return width;
    }

    /**
     * Returns the height an item needs: one item-font line for label and option items, and 0 for
     * type 3, unknown types and empty rows. A table row counts each line as line height plus
     * spacing, and drops its first line when it is a header. 3 lines of 12 px with spacing 5 give
     * 51, or 34 for a header.
     */
    private int getItemHeight(int item)
    {
        int height = 0;
        if(item < 0 || item >= itemCount)
            return 0;
        measureArrows();
        switch(itemData[item * 7])
        {
        case 1:
        case 2:
        case 4:
        case 5:
            if(itemFont != null)
                height = itemFont.getLineHeight();
            break;

        case 6:
        {
            int row = itemData[item * 7 + 1];
            if(rowTexts[row] == null || rowLineCounts[row] <= 0)
                return 0;
            height = 0;
            if(!ResourceManager.testBit(itemData[item * 7 + 6], 4))
                height += itemFont.getLineHeight() + spacing;
            height += (itemFont.getLineHeight() + spacing) * (rowLineCounts[row] - 1);
            break;
        }

        case 3:
        default:
            return 0;
        }
        return height;
    }

    /**
     * Adds a plain type 2 item with no options; selecting it reports its id and selection index.
     */
    final void addItem(int id, int textId, int flags)
    {
        addOption(2, id, textId, 0, 0, 0, flags);
    }

    /**
     * Appends an item while capacity remains, and otherwise drops it silently. Any item whose
     * label text exists gets flag bit 3, which makes it focusable; an item without text keeps
     * whatever bit 3 the flags give.
     */
    final void addOption(int type, int id, int textId, int firstOption, int optionCount, int selectedOption, int flags)
    {
        if(itemCount >= maxItems)
        {
            return;
        } else
        {
            TextBuffer label = GameCanvas.getText(textId);
            int base = itemCount * 7;
            itemData[base] = type;
            itemData[base + 1] = id;
            itemData[base + 2] = textId;
            itemData[base + 3] = firstOption;
            itemData[base + 4] = optionCount;
            itemData[base + 5] = selectedOption;
            itemData[base + 6] = flags;
            itemLabels[itemCount] = label;
            if(label != null)
                itemData[base + 6] = ResourceManager.setBit(itemData[base + 6], 3, true);
            itemCount++;
            layoutValid = false;
            return;
        }
    }

    /**
     * Appends a table row item that reads texts from index start and is one line high. selectable
     * sets or clears its focus bit regardless of flags. Rows beyond maxRows are dropped, and texts
     * must hold at least start plus columnCount cells.
     */
    final void addRow(TextBuffer texts[], int unused, int start, boolean selectable, int flags)
    {
        if(rowCount == maxRows)
        {
            return;
        } else
        {
            int row = rowCount;
            int base = itemCount * 7;
            rowTexts[row] = texts;
            rowLineCounts[row] = 1;
            rowStarts[row] = start;
            itemData[base] = 6;
            itemData[base + 1] = row;
            itemData[base + 6] = flags;
            itemData[base + 6] = ResourceManager.setBit(itemData[base + 6], 3, selectable);
            itemLabels[itemCount] = null;
            rowCount++;
            itemCount++;
            layoutValid = false;
            return;
        }
    }

    /**
     * Selection index of the focused item, or -1 before layout.
     */
    final int getSelectedValue()
    {
        return getOptionValue(focusIndex);
    }

    /**
     * For a numeric item the stored index is the offset from its first value, not the number
     * shown.
     */
    final int getOptionValue(int item)
    {
        if(!layoutValid)
            return -1;
        else
            return itemData[item * 7 + 5];
    }

    /**
     * Moves focus to an index and scrolls it into view without sending any command. Out-of-range
     * indices are ignored, and focusability is not checked.
     */
    final void select(int item)
    {
        if(item < 0 || item >= itemCount)
        {
            return;
        } else
        {
            focusIndex = item;
            clampScrollOffset();
            return;
        }
    }

    /**
     * Focuses the first item with the given id and remembers the previous focus. Negative ids, and
     * ids with no match, leave focus unchanged.
     */
    public final void selectById(int id)
    {
        if(id < 0)
            return;
        for(int item = 0; item < itemCount; item++)
            if(itemData[item * 7 + 1] == id)
            {
                previousFocusIndex = focusIndex;
                focusIndex = item;
                clampScrollOffset();
                return;
            }

    }

    /**
     * Text for the item's current selection; null for non-numeric items.
     */
    private TextBuffer makeValueText(int item)
    {
        return makeNumberText(item, itemData[item * 7 + 5]);
    }

    /**
     * Builds the number shown as the first value plus the option index, so first 10 and option 3
     * give 13. Each call makes a new TextBuffer.
     */
    private TextBuffer makeNumberText(int item, int option)
    {
        if(itemData[item * 7] != 5)
            return null;
        int number = itemData[item * 7 + 3] + option;
        return new TextBuffer((new StringBuffer()).append(number).append("").toString());
    }

    /**
     * Applies one key action: 0 selects, 1 and 2 move focus forward and back, 3 and 4 change the
     * focused option, 5 goes back, 10 and 11 page, and 12 and 13 shift table columns. Results go
     * to GameStateMachine.handleCommand as a command code with an id and a value.
     */
    final void handleAction(int key)
    {
        int startFocus = focusIndex;
        // Loops only to skip items that cannot take the focus.
        while(true)
        {
            if(!layoutValid)
                return;
            switch(key)
            {
            case 0:
                // A menu-wide select id takes precedence over the focused item.
                if(selectId >= 0)
                {
                    GameStateMachine.handleCommand(0, selectId, -1);
                    return;
                }
                // Type 2 items report command 0 with their id and selection; other types report
                // command 1 with just their id.
                if(itemData[focusIndex * 7] == 2 && host != null)
                {
                    GameStateMachine.handleCommand(0, itemData[focusIndex * 7 + 1], itemData[focusIndex * 7 + 5]);
                    return;
                }
                if(host != null)
                {
                    GameStateMachine.handleCommand(1, itemData[focusIndex * 7 + 1], -1);
                    return;
                }
                break;

            case 1:
                previousFocusIndex = startFocus;
                // Past the end, focus stays on the last item unless wrapping is on, in which case
                // it goes to 0.
                focusIndex++;
                if(focusIndex >= itemCount)
                    if(!wrapAround && itemCount >= 1)
                        focusIndex = itemCount - 1;
                    else
                        focusIndex = 0;
                // An unfocusable item is skipped by looping again from here. At the last item
                // without wrapping, the earlier focus is restored and nothing is sent.
                if(!ResourceManager.testBit(itemData[focusIndex * 7 + 6], 3))
                {
                    if(focusIndex == itemCount - 1 && !wrapAround)
                    {
                        focusIndex = previousFocusIndex;
                        return;
                    }
                    continue;
                }
                // Command 2 reports a focus change and command 3 a move that ended where it began;
                // each is sent only while a host is set.
                if(focusIndex != previousFocusIndex && host != null)
                    GameStateMachine.handleCommand(2, itemData[focusIndex * 7 + 1], -1);
                else
                if(host != null)
                    GameStateMachine.handleCommand(3, itemData[focusIndex * 7 + 1], -1);
                clampScrollOffset();
                return;

            case 2:
                previousFocusIndex = startFocus;
                focusIndex--;
                // Before the first item, focus wraps to the last when wrapping is on, and
                // otherwise stays at 0.
                if(focusIndex < 0)
                    if(wrapAround && itemCount != 0)
                        focusIndex = itemCount - 1;
                    else
                        focusIndex = 0;
                if(!ResourceManager.testBit(itemData[focusIndex * 7 + 6], 3))
                {
                    if(focusIndex == 0 && !wrapAround)
                    {
                        focusIndex = previousFocusIndex;
                        return;
                    }
                    continue;
                }
                if(focusIndex != previousFocusIndex && host != null)
                    GameStateMachine.handleCommand(2, itemData[focusIndex * 7 + 1], -1);
                else
                if(host != null)
                    GameStateMachine.handleCommand(3, itemData[focusIndex * 7 + 1], -1);
                clampScrollOffset();
                return;

            case 3:
                // Only types 4 and 5 have options to change.
                if(itemData[focusIndex * 7] != 4 && itemData[focusIndex * 7] != 5)
                    break;
                moveSelection(focusIndex, 3);
                return;

            case 4:
                if(itemData[focusIndex * 7] != 4 && itemData[focusIndex * 7] != 5)
                    break;
                moveSelection(focusIndex, 4);
                return;

            case 5:
                if(backId >= 0)
                {
                    GameStateMachine.handleCommand(0, backId, -1);
                    return;
                }
                break;

            // Moves focus back until the view scrolls, then steps pageIndex back for vertical
            // paging; from 0 it wraps to pageCount when wrapping is on.
            case 10:
                repeatMove(2);
                if(scrollable && paged && orientation == 0)
                {
                    if(pageIndex == 0 && !wrapAround)
                    {
                        pageIndex = 0;
                        return;
                    }
                    if(pageIndex == 0 && wrapAround)
                    {
                        pageIndex = pageCount;
                        return;
                    }
                    pageIndex--;
                    return;
                }
                break;

            // Moves focus forward until the view scrolls, then steps pageIndex forward for
            // vertical paging while it is below pageCount or wrapping is on. Past pageCount with
            // wrapping, it returns to 0.
            case 11:
                repeatMove(1);
                if(scrollable && paged && orientation == 0 && (pageIndex < pageCount || wrapAround))
                    pageIndex++;
                if(pageIndex > pageCount && wrapAround)
                {
                    pageIndex = 0;
                    return;
                }
                break;

            case 12:
            case 13:
                // Key 12 raises columnIndex and key 13 lowers it. The shift is then recomputed the
                // same way as in layout's column simulation.
                if(columnCount > 0)
                {
                    int step = 0;
                    if(key == 12 && columnIndex < columnCount)
                        step = -1;
                    if(key == 13 && columnIndex > 0)
                        step = 1;
                    if(step != 0)
                    {
                        int visibleWidth = columnWidths[columnCount - 1];
                        int firstVisible = columnCount - 2;
                        columnIndex -= step;
                        columnIndex = ResourceManager.clamp(columnIndex, 0, columnCount - 1);
                        for(; firstVisible >= 0 && visibleWidth + columnWidths[firstVisible] + padding < availWidth; firstVisible--)
                            visibleWidth += columnWidths[firstVisible] + padding;

                        int hiddenWidth = 0;
                        for(int column = 0; column < firstVisible + 1; column++)
                            hiddenWidth -= columnWidths[column] + padding;

                        int minScroll = hiddenWidth - (padding + leftIconWidth);
                        columnScrollX = 0;
                        for(int column = 0; column < columnIndex; column++)
                            columnScrollX -= columnWidths[column];

                        columnScrollX -= padding * columnIndex;
                        columnScrollX = ResourceManager.clamp(columnScrollX, minScroll, 0);
                    }
                }
                break;

            default:
                break;
            }
            return;
        }
    }

    final void setItemAlign(int align)
    {
        itemAlign = align;
        layoutValid = false;
    }

    /**
     * Allocates the per-item arrays for count items and must run before items are added. Existing
     * items are lost, and itemCount is not reset here.
     */
    final void setCapacity(int count)
    {
        if(count > 0)
        {
            itemData = new int[count * 7];
            itemLayout = new int[count * 7];
            maxItems = count;
            itemLabels = new TextBuffer[count];
        } else
        {
            itemLayout = null;
            itemData = null;
            maxItems = 0;
        }
        layoutValid = false;
    }

    /**
     * Switches to the scrolling list layout, mode 0.
     */
    final void setListLayout(int mode)
    {
        if(layoutMode != 0)
        {
            layoutMode = 0;
            layoutValid = false;
        }
    }

    /**
     * Uses one size as both the minimum and the available size.
     */
    final void setBounds(int width, int height)
    {
        setMinSize(width, height);
        setSize(width, height);
    }

    final void setPosition(int x, int y)
    {
        originX = x;
        originY = y;
    }

    /**
     * Does not mark the layout stale, so the new size applies at the next layout pass.
     */
    final void setSize(int width, int height)
    {
        availWidth = width;
        availHeight = height;
    }

    final void setMinSize(int width, int height)
    {
        minWidth = width;
        minHeight = height;
    }

    final void setPadding(int padding, int spacing, int indent)
    {
        this.padding = padding;
        this.spacing = spacing;
        this.indent = indent;
    }

    /**
     * Marks the layout stale only when a font object actually changes.
     */
    final void setFonts(TextLayer itemFont, TextLayer focusFont, TextLayer titleFont)
    {
        if(this.itemFont != itemFont || this.focusFont != focusFont || this.titleFont != titleFont)
            layoutValid = false;
        this.itemFont = itemFont;
        this.focusFont = focusFont;
        this.titleFont = titleFont;
    }

    final void setHost(GameCanvas host)
    {
        this.host = host;
        layoutValid = false;
    }

    final void setWrapping(boolean wrapAround, boolean wrapOptions)
    {
        this.wrapAround = wrapAround;
        this.wrapOptions = wrapOptions;
    }

    /**
     * Returns the old column width array to the pool and takes a new one from it. count must fit
     * that array, since layout writes one width per column.
     */
    final void setColumns(int count)
    {
        if(columnWidths != null)
        {
            ResourceManager.pushIntArray(columnWidths);
            columnWidths = null;
        }
        columnCount = count;
        columnWidths = ResourceManager.popIntArray();
    }

    final void setColors(int fill, int outline)
    {
        fillColor = fill;
        outlineColor = outline;
    }

    /**
     * The text is looked up once here; its size is measured at layout.
     */
    final void setTitle(int textId)
    {
        titleText = GameCanvas.getText(textId);
    }

    final void setAnimation(Animation animation)
    {
        tiles = animation;
        layoutValid = false;
    }

    final void setOptionArrows(int left, int right)
    {
        layoutValid = false;
        leftArrowIndex = left;
        rightArrowIndex = right;
    }

    final void setArrowFrames(int prev, int next)
    {
        layoutValid = false;
        prevIndex = prev;
        nextIndex = next;
    }

    /**
     * Does not mark the layout stale, so background sizes used for spacing change only at the next
     * relayout.
     */
    final void setBackgroundFrames(int normal, int focused)
    {
        backgroundIndex = normal;
        focusBackgroundIndex = focused;
    }

    final void setMarkerFrames(int leftIcon, int unused, int rightIcon)
    {
        layoutValid = false;
        leftIconIndex = leftIcon;
        rightIconIndex = rightIcon;
    }

    /**
     * Content width, or -1 while the layout is stale.
     */
    final int getWidth()
    {
        if(layoutValid)
            return contentWidth;
        else
            return -1;
    }

    public final void setItemState(int unused, int unused2, int bit, boolean value)
    {
        for(int item = 0; item < itemCount; item++)
            if(itemData[item * 7] == 2 && itemData[item * 7 + 1] == 503)
            {
                itemData[item * 7 + 6] = ResourceManager.setBit(itemData[item * 7 + 6], bit, false);
                return;
            }

    }

    /**
     * Takes effect only with fixedScrollBar set; a size of 0 or less keeps the current length.
     */
    final void placeScrollBar(int x, int y, int size)
    {
        if(fixedScrollBar)
        {
            scrollBarX = 10;
            scrollBarY = y;
            if(size > 0)
                scrollBarLength = size;
        }
    }

    final void setScrollBarColors(int outline, int thumb)
    {
        scrollBarColor = -1;
        thumbColor = thumb;
    }

    final void setScrollBarArrows(int start, int end)
    {
        startArrowIndex = start;
        endArrowIndex = end;
    }

    /**
     * Only 0 and 1 are kept; any other value falls back to 0.
     */
    final void setOrientation(int value)
    {
        if(value != 0 && value != 1)
            orientation = 0;
        else
            orientation = value;
    }

    public final void setOptionColors(int color, int focusColor)
    {
        optionColor = color;
        focusOptionColor = focusColor;
    }

    /**
     * Steps the item's selection down for key 4 and up for any other key, then wraps or stops at
     * the ends according to wrapOptions. With 3 options, 2 plus one becomes 0 when wrapping and
     * stays 2 when not. item must be the focused item, since the value position and the commands
     * use focusIndex.
     */
    private void moveSelection(int item, int key)
    {
        if(item < 0)
            return;
        int option = itemData[item * 7 + 5];
        if(key == 4)
            option--;
        else
            option++;
        if(wrapOptions)
        {
            if(option < 0)
                option = itemData[item * 7 + 4] - 1;
            else
            if(option >= itemData[item * 7 + 4])
                option = 0;
        } else
        {
            if(option < 0)
                option = 0;
            else
            if(option >= itemData[item * 7 + 4])
                option = itemData[item * 7 + 4] - 1;
        }
        // The value is right-aligned, so its x moves by the width difference: old width 40 and new
        // 30 shift it 10 px right. Command 4 then reports the new selection, or command 5 when the
        // selection did not change.
        if(itemData[item * 7 + 5] != option)
        {
            int shift;
            if(itemData[item * 7] == 5)
            {
                int newWidth = itemFont.measureText(makeNumberText(item, option));
                shift = itemFont.measureText(makeValueText(item)) - newWidth;
            } else
            {
                int newWidth = itemFont.measureText(GameCanvas.getText(itemData[focusIndex * 7 + 3] + option));
                shift = itemFont.measureText(GameCanvas.getText(itemData[focusIndex * 7 + 3] + itemData[focusIndex * 7 + 5])) - newWidth;
            }
            itemLayout[focusIndex * 7 + 2] += shift;
            itemData[item * 7 + 5] = option;
            GameStateMachine.handleCommand(4, itemData[focusIndex * 7 + 1], itemData[focusIndex * 7 + 5]);
        } else
        {
            GameStateMachine.handleCommand(5, itemData[focusIndex * 7 + 1], itemData[focusIndex * 7 + 5]);
        }
    }

    /**
     * Caches the sizes of the marker and option arrow frames. Every size is 0 when its frame is
     * unset or there is no animation, so the width sums need no further checks.
     */
    private void measureArrows()
    {
        leftIconHeight = 0;
        leftIconWidth = 0;
        rightIconHeight = 0;
        rightIconWidth = 0;
        leftArrowHeight = 0;
        leftArrowWidth = 0;
        rightArrowHeight = 0;
        rightArrowWidth = 0;
        if(tiles != null)
        {
            if(leftIconIndex >= 0)
            {
                tiles.startFrame(leftIconIndex, 0);
                leftIconWidth = tiles.getWidth();
                leftIconHeight = tiles.getHeight();
            }
            if(rightIconIndex >= 0)
            {
                tiles.startFrame(rightIconIndex, 0);
                rightIconWidth = tiles.getWidth();
                rightIconHeight = tiles.getHeight();
            }
            if(leftArrowIndex >= 0)
            {
                tiles.startFrame(leftArrowIndex, 0);
                leftArrowWidth = tiles.getWidth();
                leftArrowHeight = tiles.getHeight();
            }
            if(rightArrowIndex >= 0)
            {
                tiles.startFrame(rightArrowIndex, 0);
                rightArrowWidth = tiles.getWidth();
                rightArrowHeight = tiles.getHeight();
            }
        }
    }
}
