package com.ea.game;

import javax.microedition.lcdui.Image;
import unnamed.TextBuffer;

class MenuList
{

    private int maxItems;
    private int itemCount;
    int focusIndex;
    private int previousFocusIndex;
    // Seven ints per item: type, id, text id, first option text id, option count, selected option, flags.
    int[] itemData;
    int backId;
    int selectIndex;
    // Seven ints per item: x, y, value x, title x, title y, width, height.
    private int[] itemLayout;
    private int layoutMode;
    private int viewMode;
    private Rect viewBounds = new Rect();
    private TextLayer itemFont;
    private TextLayer focusFont;
    private TextLayer valueFont;
    boolean layoutValid;
    private boolean wrapAround;
    private boolean clampAtEnds;
    boolean framed;
    int textColor;
    private boolean scrollable;
    private int firstVisibleIndex;
    private int scrollOffset;
    private int maxScrollOffset;
    private int subScrollX;
    private int columnIndex;
    private int subIndex;
    int originX;
    int originY;
    private int contentWidth;
    int contentHeight;
    private int availWidth;
    private int availHeight;
    private int minWidth;
    private int minHeight;
    private int padding;
    private int spacing;
    private int indent;
    int blinkTimer;
    boolean useAltFont;
    boolean paged;
    boolean detailOverride;
    private int orientation;
    private int leftImageIndex;
    private int rightImageIndex;
    private int headerOffset;
    private int footerOffset;
    private int leftImageSize;
    private int rightImageSize;
    private int panelX;
    private int panelY;
    private int panelSize;
    private int rowSize;
    private int pageCount;
    private Rect panelBounds;
    private Rect cursorBounds;
    private Animation tiles;
    private int titleIndex;
    private int titleFocusIndex;
    private int upArrowIndex;
    private int downArrowIndex;
    private int prevIndex;
    private int nextIndex;
    private int leftIconIndex;
    private int rightIconIndex;
    Image caption;
    private int cursorIndex;
    private int cursorAltIndex;
    int highlightColor;
    private int labelX;
    private int labelY;
    private TextBuffer valueText;
    private int valueAreaWidth;
    private int valueTextWidth;
    private int valuePadHeight;
    private int layoutWidth;
    private int layoutHeight;
    int valueAlign;
    int labelOffset;
    private int itemCounts[];
    private int columnCount;
    private int itemStart[];
    private TextBuffer items[][];
    private int columnWidths[];
    private int capacity;
    private int rowCount;
    private int focusItemRow;
    private int leftIconWidth;
    private int rightIconWidth;
    private int upIconWidth;
    private int downIconWidth;
    private int leftIconHeight;
    private int rightIconHeight;
    private int upIconHeight;
    private int downIconHeight;
    private TextBuffer itemLabels[];
    private GameCanvas listener;
    private TextBuffer scratchImage;

    public MenuList()
    {
        new Rect();
        panelBounds = new Rect();
        cursorBounds = new Rect();
        itemLabels = null;
        scratchImage = new TextBuffer();
        viewMode = 0;
        valueAlign = 0;
        layoutMode = 2;
        clampAtEnds = true;
        indent = 5;
        spacing = 5;
        padding = 5;
        titleFocusIndex = -1;
        titleIndex = -1;
        downArrowIndex = -1;
        upArrowIndex = -1;
        nextIndex = -1;
        prevIndex = -1;
        rightIconIndex = -1;
        leftIconIndex = -1;
        panelSize = -1;
        subIndex = 0;
        blinkTimer = 0;
        useAltFont = false;
        viewBounds.set(0, 0, 0, 0);
        clear();
    }

    public final void setVisibleRows(int capacity)
    {
        if(this.capacity > 0)
        {
            clearItemCache();
            items = null;
            itemCounts = null;
            itemStart = null;
        }
        this.capacity = 20;
        rowCount = 0;
        columnCount = 0;
        items = new TextBuffer[this.capacity][];
        itemCounts = new int[this.capacity];
        itemStart = new int[this.capacity];
        columnWidths = null;
        for(int row = 0; row < this.capacity; row++)
            items[row] = null;

    }

    private void clampScrollOffset()
    {
        if(!scrollable)
            return;
        int base = focusIndex * 7;
        if(itemLayout[base + 1] < scrollOffset)
        {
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
        if(!scrollable)
            return;
        int startOffset = scrollOffset;
        for(int tries = maxItems; tries > 0 && scrollOffset == startOffset; tries--)
            handleAction(key);

    }

    final void clear()
    {
        previousFocusIndex = -1;
        focusIndex = -1;
        itemCount = 0;
        backId = -1;
        selectIndex = -1;
        layoutValid = false;
        scrollOffset = 0;
        firstVisibleIndex = 0;
        subScrollX = 0;
        columnIndex = 0;
        caption = null;
        cursorIndex = -1;
        cursorAltIndex = -1;
        highlightColor = -1;
        labelX = -1;
        labelY = -1;
        valueText = null;
        panelSize = -1;
        subIndex = 0;
        clearItemCache();
    }

    private void clearItemCache()
    {
        for(int row = 0; row < capacity; row++)
        {
            items[row] = null;
            if(columnWidths != null)
                ResourceManager.pushIntArray(columnWidths);
            columnWidths = null;
            columnCount = 0;
        }

        rowCount = 0;
    }

    final void layout()
    {
        if(layoutValid)
            return;
        if(itemFont == null || focusFont == null)
            return;
        focusItemRow = -1;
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
                    for(int line = 0; line < itemCounts[row]; line++)
                    {
                        for(int column = 0; column < columnCount; column++)
                        {
                            TextBuffer text = items[row][itemStart[row] + line * columnCount + column];
                            int width;
                            if(line == 0 && ResourceManager.testBit(itemData[base + 6], 4))
                            {
                                width = focusFont.measureText(text);
                                focusItemRow = item;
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
        measureArrows();
        int totalHeight = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        int titleHeight = 0;
        int titleWidth = 0;
        int scrollArrowWidth = 0;
        if(titleIndex >= 0)
        {
            tiles.startFrame(titleIndex, 0);
            titleWidth = tiles.getWidth();
            titleHeight = tiles.getHeight();
        }
        if(valueText != null && valueFont != null)
        {
            valueAreaWidth = valueFont.measureText(valueText);
            valuePadHeight = valueFont.getCount() + spacing * 2;
            valueTextWidth = valueFont.measureText(valueText);
        } else
        {
            valueTextWidth = 0;
            valuePadHeight = 0;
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
            if(layoutMode == 2)
            {
                itemLayout[base + 1] = 0;
                itemLayout[base + 4] = 0;
            } else
            if(height < titleHeight)
            {
                itemLayout[base + 4] = totalHeight;
                itemLayout[base + 1] = (totalHeight + (titleHeight >> 1)) - (height >> 1);
            } else
            {
                itemLayout[base + 1] = totalHeight;
                itemLayout[base + 4] = (totalHeight + (height >> 1)) - (titleHeight >> 1);
            }
            itemLayout[base] = 0;
            if(itemData[item * 7] == 2)
            {
                height = titleHeight <= height ? height : titleHeight;
                maxWidth = titleWidth <= maxWidth ? maxWidth : titleWidth;
            }
            totalHeight += height + spacing;
        }

        if(totalHeight > 0)
            totalHeight -= spacing;
        contentWidth = ResourceManager.clamp(maxWidth, minWidth, availWidth);
        if(layoutMode == 2)
            contentHeight = maxHeight;
        else
            contentHeight = totalHeight - (focusItemRow < 0 ? 0 : focusFont.getCount() + spacing);
        contentHeight = ResourceManager.clamp(contentHeight, minHeight, availHeight - valuePadHeight);
        layoutWidth = contentWidth;
        layoutHeight = contentHeight + (focusItemRow == -1 ? 0 : focusFont.getCount());
        layoutWidth = ResourceManager.clamp(maxWidth, minWidth, availWidth);
        if(framed)
        {
            layoutWidth = availWidth;
            layoutHeight = availHeight;
        }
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
                if(availHeight - valuePadHeight <= bottom && availHeight - valuePadHeight >= top)
                {
                    contentHeight = itemLayout[base + 1] - spacing;
                    break;
                }
            }

        }
        for(int item = 0; item < itemCount; item++)
        {
            int base = item * 7;
            itemLayout[base + 2] = -1;
            if(layoutMode == 2)
            {
                int left = (contentWidth - itemLayout[base + 5]) >> 1;
                itemLayout[base] = left;
                continue;
            }
            switch(itemData[item * 7])
            {
            case 1:
            case 2:
                if(viewMode == 0)
                {
                    int center = contentWidth >> 1;
                    if(titleIndex >= 0)
                    {
                        int left = center - (titleWidth >> 1);
                        itemLayout[base + 3] = left;
                        left += titleWidth >> 1;
                        left -= itemLayout[base + 5] >> 1;
                        itemLayout[base] = left;
                    } else
                    {
                        int left = center - (itemLayout[base + 5] >> 1);
                        itemLayout[base + 3] = left;
                        itemLayout[base] = left;
                    }
                } else
                if(viewMode == 1)
                {
                    itemLayout[base + 3] = padding;
                    itemLayout[base] = padding;
                    if(titleWidth > 0)
                        itemLayout[base] += padding;
                }
                break;

            case 6:
                switch(viewMode)
                {
                case 0:
                    itemLayout[base] = (contentWidth >> 1) - (itemLayout[base + 5] >> 1);
                    break;

                case 1:
                    itemLayout[base] = 0;
                    break;

                case 2:
                    itemLayout[base] = contentWidth - padding - itemLayout[base + 5];
                    break;
                }
                break;

            case 4:
            case 5:
                itemLayout[base + 5] = contentWidth;
                itemLayout[base] = 0;
                if(itemData[base] == 5)
                    itemLayout[base + 2] = contentWidth - itemFont.measureText(makeLabelText(item)) - (upIconWidth + downIconWidth + padding * 2);
                else
                    itemLayout[base + 2] = contentWidth - itemFont.measureText(GameCanvas.getText(itemData[item * 7 + 3] + itemData[item * 7 + 5])) - (upIconWidth + downIconWidth + padding * 2);
                break;
            }
        }

        if(scrollable)
        {
            contentWidth += scrollArrowWidth;
            maxScrollOffset = totalHeight - contentHeight;
            if(paged)
            {
pages:
                {
                    if(columnCount <= 0)
                    {
                        pageCount = itemCount - 1;
                        break pages;
                    }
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
                            for(; firstVisible >= 0 && visibleWidth + columnWidths[firstVisible] + padding < availWidth; firstVisible--)
                                visibleWidth += columnWidths[firstVisible] + padding;

                            int hiddenWidth = 0;
                            for(int column = 0; column < firstVisible + 1; column++)
                                hiddenWidth -= columnWidths[column] + padding;

                            int minScroll = hiddenWidth - (padding + leftIconWidth);
                            subScrollX = 0;
                            for(int column = 0; column < columnIndex; column++)
                                subScrollX -= columnWidths[column];

                            subScrollX -= padding * columnIndex;
                            subScrollX = ResourceManager.clamp(subScrollX, minScroll, 0);
                            if(lastColumn == columnIndex)
                            {
                                columnIndex = 0;
                                pageCount = lastColumn;
                                columnIndex = 0;
                                subScrollX = 0;
                                break pages;
                            }
                            lastColumn = columnIndex;
                            pass++;
                        }
                    }
                    int pages = 0;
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
                if(!detailOverride)
                    if(orientation == 1)
                    {
                        panelX = originX;
                        panelY = availHeight;
                        panelSize = availWidth - originX;
                    } else
                    {
                        panelX = originX;
                        panelY = originY;
                        panelSize = availHeight - originY;
                    }
                leftImageSize = 0;
                rightImageSize = 0;
                tiles.startFrame(leftImageIndex, 0);
                tiles.update(0);
                int leftBreadth;
                int rightBreadth;
                if(orientation == 1)
                {
                    leftImageSize = tiles.getWidth();
                    leftBreadth = tiles.getHeight();
                } else
                {
                    leftImageSize = tiles.getHeight();
                    leftBreadth = tiles.getWidth();
                }
                tiles.startFrame(rightImageIndex, 0);
                tiles.update(0);
                if(orientation == 1)
                {
                    rightImageSize = tiles.getWidth();
                    rightBreadth = tiles.getHeight();
                } else
                {
                    rightImageSize = tiles.getHeight();
                    rightBreadth = tiles.getWidth();
                }
                int endsSize = leftImageSize + rightImageSize + 4;
                rowSize = (panelSize - endsSize) / Math.max(pageCount, 1);
                int breadth = leftBreadth <= rightBreadth ? rightBreadth : leftBreadth;
                if(orientation == 0)
                {
                    panelBounds.set(panelX - 2, panelY - 1, breadth + 4, panelSize);
                    cursorBounds.set(panelX - 1, 0, panelBounds.width - 2, rowSize);
                } else
                {
                    panelBounds.set(panelX - 1, panelY - 2, panelSize, breadth + 4);
                    cursorBounds.set(0, panelY - 1, rowSize, panelBounds.height - 2);
                }
            }
        }
        if(focusIndex == -1)
            focusIndex = 0;
        layoutValid = true;
    }

    public final void draw(ClipPainter graphics)
    {
        int frameHeight = paintFrame(graphics, originX, originY);
        paintContent(graphics, originX + padding, originY + frameHeight + spacing);
    }

    public final void drawAt(ClipPainter graphics, int x, int y)
    {
        int frameHeight = paintFrame(graphics, x, y);
        paintContent(graphics, x + padding, y + frameHeight + spacing);
    }

    public final void drawFull(ClipPainter graphics)
    {
        int frameHeight = paintFrame(graphics, originX - (layoutWidth >> 1), originY - (layoutHeight >> 1));
        paintContent(graphics, originX - (contentWidth >> 1), (originY - (contentHeight >> 1)) + frameHeight + spacing);
    }

    public final void drawTitle(ClipPainter graphics)
    {
        int frameHeight = paintFrame(graphics, originX - (layoutWidth >> 1), originY - (layoutHeight >> 1));
        paintContent(graphics, originX - (contentWidth >> 1), (originY - (layoutHeight >> 1)) + frameHeight + (spacing << 2));
    }

    public final void drawAnchoredAt(ClipPainter graphics, int x, int y)
    {
        paintFrame(graphics, originX - (layoutWidth >> 1), originY - (layoutHeight >> 1));
        paintContent(graphics, x - (contentWidth >> 1), 156);
    }

    public final void drawCenteredAt(ClipPainter graphics, int x, int y)
    {
        int frameHeight = paintFrame(graphics, x - (layoutWidth >> 1), y - (layoutHeight >> 1));
        paintContent(graphics, x - (contentWidth >> 1), (y - (contentHeight >> 1)) + frameHeight + spacing);
    }

    // Paints the background and the value line; returns the height taken by the value line.
    private int paintFrame(ClipPainter graphics, int x, int y)
    {
        int height = 0;
        Rect rect = ResourceManager.obtainRect();
        if(framed)
        {
            Rect frame = ResourceManager.obtainRect();
            frame.set(x, y, layoutWidth, layoutHeight);
            GameStateMachine.drawFrame(graphics, frame);
            ResourceManager.releaseRect(frame);
        } else
        if(cursorIndex != -1)
        {
            rect.set(x, y, layoutWidth, layoutHeight);
            if(cursorAltIndex != -1)
            {
                graphics.fillFramed(rect, cursorAltIndex, cursorIndex);
            } else
            {
                graphics.fillRect(rect, cursorIndex);
            }
        }
        if(valueText != null && valueFont != null)
        {
            y += spacing * 2;
            height += spacing;
            rect.set(x, y, layoutWidth, valueFont.getCount());
            if(highlightColor != -1)
                graphics.fillRect(rect, highlightColor);
            y += rect.height >> 1;
            height += valueFont.getCount();
            int textX;
            switch(valueAlign)
            {
            case 1:
                textX = x + padding;
                break;

            case 2:
                textX = x + (layoutWidth - valueAreaWidth - padding);
                break;

            default:
                textX = (x + (layoutWidth >> 1)) - (valueTextWidth >> 1);
                break;
            }
            textX += labelOffset;
            valueFont.drawText(valueText, textX, y - (valueFont.getCount() >> 1));
        }
        ResourceManager.releaseRect(rect);
        return height;
    }

    private void paintRow(int item, int x, int y)
    {
        int base = item * 7;
        if(itemData[base] != 6)
            return;
        int row = itemData[base + 1];
        int indentX = leftIconWidth <= 0 ? padding : leftIconWidth + padding;
        y += itemLayout[base + 1];
        for(int line = 0; line < itemCounts[row]; line++)
        {
            int cellX = x + indentX + itemLayout[base];
            TextLayer font;
            if(line == 0 && ResourceManager.testBit(itemData[base + 6], 4))
                font = focusFont;
            else
                font = itemFont;
            for(int column = 0; column < columnCount; column++)
            {
                TextBuffer text = items[row][itemStart[row] + line * columnCount + column];
                int width = font.measureText(text);
                font.drawText(text, cellX + (columnWidths[column] - width >> 1), y);
                cellX += columnWidths[column] + padding;
            }

            y += font.getCount() + spacing;
        }

    }

    private void paintContent(ClipPainter graphics, int x, int y)
    {
        if(!layoutValid)
            return;
        int leftPad = leftIconWidth <= 0 ? 0 : leftIconWidth + padding;
        int valuePad = upIconWidth <= 0 ? 0 : upIconWidth + padding;
        int headerHeight = focusItemRow < 0 ? 0 : focusFont.getCount() + spacing;
        viewBounds.set(x, y, layoutWidth, contentHeight + headerHeight);
        ClipPainter.pushClip();
        graphics.intersectClip(viewBounds);
        // The header row is painted above the scrolling area.
        if(focusItemRow >= 0)
        {
            paintRow(focusItemRow, x + subScrollX, y);
            y += focusFont.getCount() + spacing;
        }
        viewBounds.set(x, y, layoutWidth, contentHeight);
        ClipPainter.pushClip();
        graphics.intersectClip(viewBounds);
        int left = x + subScrollX;
        if(scrollable)
            y -= scrollOffset;
        int focusBase = focusIndex * 7;
        switch(layoutMode)
        {
        case 0:
            if(itemFont == null || focusFont == null)
                return;
            for(int item = firstVisibleIndex; item < itemCount; item++)
            {
                if(item == focusItemRow)
                    continue;
                int base = item * 7;
                GameCanvas.loadText(itemData[base + 2], scratchImage);
                if(scratchImage == null)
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
                        int titleFrame;
                        if(item == focusIndex)
                            titleFrame = titleFocusIndex;
                        else
                            titleFrame = titleIndex;
                        if(titleFrame >= 0 && !ResourceManager.testBit(itemData[base + 6], 6))
                        {
                            tiles.startFrame(titleFrame, 0);
                            tiles.update(textColor);
                            tiles.draw(graphics, left + leftPad + itemLayout[base + 3], y + leftPad + itemLayout[base + 4]);
                        }
                        if(ResourceManager.testBit(itemData[base + 6], 10))
                        {
                            Rect rect = ResourceManager.obtainRect();
                            rect.set(left, y + itemY, contentWidth, item != focusIndex ? focusFont.getCount() : itemFont.getCount());
                            graphics.fillRect(rect, item != focusIndex ? labelX : labelY);
                            ResourceManager.releaseRect(rect);
                        }
                        boolean centeredValue = false;
                        if(valueX != -1 && ResourceManager.testBit(itemData[base + 6], 9))
                            centeredValue = true;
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
                        if(valueX != -1)
                            if(itemData[base] == 5)
                            {
                                itemFont.drawText(makeLabelText(item), left + valueX + valuePad, y + itemY);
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
                            itemFont.drawText(makeLabelText(item), left + valueX + valuePad, y + itemY);
                        if(ResourceManager.testBit(itemData[base + 6], 7))
                            break;
                        if(leftIconIndex >= 0)
                        {
                            tiles.startFrame(leftIconIndex, 0);
                            tiles.update(textColor);
                            int offsetY = (leftIconHeight - itemHeight) >> 1;
                            tiles.draw(graphics, left + itemX, y + itemY - offsetY);
                        }
                        if(rightIconIndex >= 0)
                        {
                            tiles.startFrame(rightIconIndex, 0);
                            tiles.update(textColor);
                            int offsetY = (rightIconHeight - itemHeight) >> 1;
                            tiles.draw(graphics, (left + itemX + itemWidth) - rightIconWidth, y + itemY - offsetY);
                        }
                        if(itemData[focusBase + 4] <= 0 || GameCanvas.getText(itemData[focusBase + 2]) == null || ResourceManager.testBit(itemData[base + 6], 9))
                            break;
                        if(upArrowIndex >= 0)
                        {
                            tiles.startFrame(upArrowIndex, 0);
                            tiles.update(textColor);
                            int offsetY = (upIconHeight - itemLayout[focusBase + 6]) >> 1;
                            tiles.draw(graphics, left + itemLayout[focusBase + 2], (y + itemLayout[focusBase + 1]) - offsetY);
                        }
                        if(downArrowIndex < 0)
                            break;
                        tiles.startFrame(downArrowIndex, 0);
                        tiles.update(textColor);
                        int offsetY = (downIconHeight - itemLayout[focusBase + 6]) >> 1;
                        tiles.draw(graphics, (left + itemLayout[focusBase] + itemLayout[focusBase + 5]) - downIconWidth, (y + itemLayout[focusBase + 1]) - offsetY);
                        break;
                    }
                }
            }

            if(tiles != null && ResourceManager.testBit(itemData[focusBase + 6], 3) && !ResourceManager.testBit(itemData[focusBase + 6], 7))
            {
                int focusHeight = itemLayout[focusBase + 6];
                int focusWidth = itemLayout[focusBase + 5];
                int focusX = itemLayout[focusBase];
                int focusValueX = itemLayout[focusBase + 2];
                int focusY = itemLayout[focusBase + 1];
                if(titleIndex >= 0)
                {
                    tiles.startFrame(titleIndex, 0);
                    focusHeight = tiles.getHeight();
                    focusWidth = tiles.getWidth();
                    focusX = itemLayout[focusBase + 3];
                    focusY = itemLayout[focusBase + 4];
                }
                if(leftIconIndex >= 0)
                {
                    tiles.startFrame(leftIconIndex, 0);
                    tiles.update(textColor);
                    int offsetY = (leftIconHeight - focusHeight) >> 1;
                    tiles.draw(graphics, left + focusX, y + focusY - offsetY);
                }
                if(rightIconIndex >= 0)
                {
                    tiles.startFrame(rightIconIndex, 0);
                    tiles.update(textColor);
                    int offsetY = (rightIconHeight - focusHeight) >> 1;
                    tiles.draw(graphics, (left + focusX + focusWidth) - rightIconWidth, y + focusY - offsetY);
                }
                if(itemData[focusBase + 4] > 0 && GameCanvas.getText(itemData[focusBase + 2]) != null && !ResourceManager.testBit(itemData[focusBase + 6], 9))
                {
                    if(upArrowIndex >= 0)
                    {
                        tiles.startFrame(upArrowIndex, 0);
                        tiles.update(textColor);
                        int offsetY = (upIconHeight - focusHeight) >> 1;
                        tiles.draw(graphics, left + focusValueX, y + focusY - offsetY);
                    }
                    if(downArrowIndex >= 0)
                    {
                        tiles.startFrame(downArrowIndex, 0);
                        tiles.update(textColor);
                        int offsetY = (downIconHeight - focusHeight) >> 1;
                        tiles.draw(graphics, (left + focusX + focusWidth) - downIconWidth, y + focusY - offsetY);
                    }
                }
            }
            break;

        case 2:
            itemFont.drawText(GameCanvas.getText(itemData[focusBase + 2]), left + itemLayout[focusBase] + valuePad, y + itemLayout[focusBase + 1]);
            if(tiles != null)
            {
                if((focusIndex > 0 || wrapAround) && upArrowIndex >= 0)
                {
                    tiles.startFrame(upArrowIndex, 0);
                    int offsetY = (tiles.getHeight() - itemLayout[focusBase + 6]) >> 1;
                    tiles.draw(graphics, left + itemLayout[focusBase], y + itemLayout[focusBase + 1] - offsetY);
                }
                if((focusIndex < itemCount - 1 || wrapAround) && downArrowIndex >= 0)
                {
                    tiles.startFrame(downArrowIndex, 0);
                    int offsetY = (tiles.getHeight() - itemLayout[focusBase + 6]) >> 1;
                    tiles.draw(graphics, (left + itemLayout[focusBase] + itemLayout[focusBase + 5]) - downIconWidth, y + itemLayout[focusBase + 1] - offsetY);
                }
            }
            break;
        }
        graphics.popClip();
        graphics.popClip();
        if(tiles == null)
            return;
        if(!paged && scrollable)
        {
            if(prevIndex >= 0 && (scrollOffset > 0 || wrapAround))
            {
                tiles.startFrame(prevIndex, 0);
                tiles.update(textColor);
                tiles.draw(graphics, (viewBounds.x + viewBounds.width) - tiles.getWidth() - padding, viewBounds.y);
            }
            if(nextIndex >= 0 && (scrollOffset < maxScrollOffset || wrapAround))
            {
                tiles.startFrame(nextIndex, 0);
                tiles.update(textColor);
                tiles.draw(graphics, (viewBounds.x + viewBounds.width) - tiles.getWidth() - padding, (viewBounds.y + viewBounds.height) - tiles.getHeight());
            }
        } else
        if(paged && scrollable && leftImageIndex >= 0 && rightImageIndex >= 0)
        {
            graphics.drawRect(panelBounds, headerOffset);
            tiles.startFrame(leftImageIndex, 0);
            tiles.update(0);
            tiles.draw(graphics, panelX, panelY);
            tiles.startFrame(rightImageIndex, 0);
            tiles.update(0);
            int position = 0;
            if(columnCount > 0)
                position = orientation != 1 ? subIndex : columnIndex;
            else
                position = focusIndex;
            if(orientation == 1)
            {
                tiles.draw(graphics, (panelX + panelSize) - (rightImageSize + 2), panelY);
                cursorBounds.x = panelBounds.x + leftImageSize + 4 + rowSize * position;
                if(cursorBounds.x + cursorBounds.width > (panelBounds.x + panelBounds.width) - (rightImageSize + 1))
                {
                    int overflow = (cursorBounds.x + cursorBounds.width) - ((panelBounds.x + panelBounds.width) - (rightImageSize + 1));
                    cursorBounds.x -= overflow;
                }
            } else
            {
                tiles.draw(graphics, panelX, (panelY + panelSize) - (rightImageSize + 2));
                cursorBounds.y = panelBounds.y + leftImageSize + 4 + rowSize * position;
                if(cursorBounds.y + cursorBounds.height > (panelBounds.y + panelBounds.height) - (rightImageSize + 1))
                {
                    int overflow = (cursorBounds.y + cursorBounds.height) - ((panelBounds.y + panelBounds.height) - (rightImageSize + 1));
                    cursorBounds.y -= overflow;
                }
            }
            graphics.fillRect(cursorBounds, footerOffset);
        }
    }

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
            arrowsWidth = upIconWidth + downIconWidth;
            if(arrowsWidth > 0)
                arrowsWidth += padding * 2;
            // fall through

        case 3:
            {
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

        case 6:
            if(items != null && columnCount > 0)
            {
                for(int column = 0; column < columnCount; column++)
                    width += columnWidths[column] + padding;

                width += padding << 1;
            }
            break;
        }
        return width;
    }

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
                height = itemFont.getCount();
            break;

        case 6:
        {
            int row = itemData[item * 7 + 1];
            if(items[row] == null || itemCounts[row] <= 0)
                return 0;
            height = 0;
            if(!ResourceManager.testBit(itemData[item * 7 + 6], 4))
                height += itemFont.getCount() + spacing;
            height += (itemFont.getCount() + spacing) * (itemCounts[row] - 1);
            break;
        }

        case 3:
        default:
            return 0;
        }
        return height;
    }

    final void addItem(int id, int textId, int flags)
    {
        addOption(2, id, textId, 0, 0, 0, flags);
    }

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

    final void addRow(TextBuffer texts[], int unused, int start, boolean selectable, int flags)
    {
        if(rowCount == capacity)
        {
            return;
        } else
        {
            int row = rowCount;
            int base = itemCount * 7;
            items[row] = texts;
            itemCounts[row] = 1;
            itemStart[row] = start;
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

    final int getSelectedValue()
    {
        return getOptionValue(focusIndex);
    }

    final int getOptionValue(int item)
    {
        if(!layoutValid)
            return -1;
        else
            return itemData[item * 7 + 5];
    }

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

    private TextBuffer makeLabelText(int item)
    {
        return makeNumberText(item, itemData[item * 7 + 5]);
    }

    private TextBuffer makeNumberText(int item, int option)
    {
        if(itemData[item * 7] != 5)
            return null;
        int number = itemData[item * 7 + 3] + option;
        return new TextBuffer((new StringBuffer()).append(number).append("").toString());
    }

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
                if(selectIndex >= 0)
                {
                    GameStateMachine.handleCommand(0, selectIndex, -1);
                    return;
                }
                if(itemData[focusIndex * 7] == 2 && listener != null)
                {
                    GameStateMachine.handleCommand(0, itemData[focusIndex * 7 + 1], itemData[focusIndex * 7 + 5]);
                    return;
                }
                if(listener != null)
                {
                    GameStateMachine.handleCommand(1, itemData[focusIndex * 7 + 1], -1);
                    return;
                }
                break;

            case 1:
                previousFocusIndex = startFocus;
                focusIndex++;
                if(focusIndex >= itemCount)
                    if(!wrapAround && itemCount >= 1)
                        focusIndex = itemCount - 1;
                    else
                        focusIndex = 0;
                if(!ResourceManager.testBit(itemData[focusIndex * 7 + 6], 3))
                {
                    if(focusIndex == itemCount - 1 && !wrapAround)
                    {
                        focusIndex = previousFocusIndex;
                        return;
                    }
                    continue;
                }
                if(focusIndex != previousFocusIndex && listener != null)
                    GameStateMachine.handleCommand(2, itemData[focusIndex * 7 + 1], -1);
                else
                if(listener != null)
                    GameStateMachine.handleCommand(3, itemData[focusIndex * 7 + 1], -1);
                clampScrollOffset();
                return;

            case 2:
                previousFocusIndex = startFocus;
                focusIndex--;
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
                if(focusIndex != previousFocusIndex && listener != null)
                    GameStateMachine.handleCommand(2, itemData[focusIndex * 7 + 1], -1);
                else
                if(listener != null)
                    GameStateMachine.handleCommand(3, itemData[focusIndex * 7 + 1], -1);
                clampScrollOffset();
                return;

            case 3:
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

            case 10:
                repeatMove(2);
                if(scrollable && paged && orientation == 0)
                {
                    if(subIndex == 0 && !wrapAround)
                    {
                        subIndex = 0;
                        return;
                    }
                    if(subIndex == 0 && wrapAround)
                    {
                        subIndex = pageCount;
                        return;
                    }
                    subIndex--;
                    return;
                }
                break;

            case 11:
                repeatMove(1);
                if(scrollable && paged && orientation == 0 && (subIndex < pageCount || wrapAround))
                    subIndex++;
                if(subIndex > pageCount && wrapAround)
                {
                    subIndex = 0;
                    return;
                }
                break;

            case 12:
            case 13:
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
                        subScrollX = 0;
                        for(int column = 0; column < columnIndex; column++)
                            subScrollX -= columnWidths[column];

                        subScrollX -= padding * columnIndex;
                        subScrollX = ResourceManager.clamp(subScrollX, minScroll, 0);
                    }
                }
                break;

            default:
                break;
            }
            return;
        }
    }

    final void setLayoutMode(int mode)
    {
        viewMode = mode;
        layoutValid = false;
    }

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

    final void setAlign(int mode)
    {
        if(layoutMode != 0)
        {
            layoutMode = 0;
            layoutValid = false;
        }
    }

    final void setBounds(int width, int height)
    {
        setOffset(width, height);
        setSize(width, height);
    }

    final void setPosition(int x, int y)
    {
        originX = x;
        originY = y;
    }

    final void setSize(int width, int height)
    {
        availWidth = width;
        availHeight = height;
    }

    final void setOffset(int width, int height)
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

    final void setFonts(TextLayer itemFont, TextLayer focusFont, TextLayer valueFont)
    {
        if(this.itemFont != itemFont || this.focusFont != focusFont || this.valueFont != valueFont)
            layoutValid = false;
        this.itemFont = itemFont;
        this.focusFont = focusFont;
        this.valueFont = valueFont;
    }

    final void setHost(GameCanvas listener)
    {
        this.listener = listener;
        layoutValid = false;
    }

    final void setScrollable(boolean wrapAround, boolean clampAtEnds)
    {
        this.wrapAround = wrapAround;
        this.clampAtEnds = clampAtEnds;
    }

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

    final void setColors(int index, int altIndex)
    {
        cursorIndex = index;
        cursorAltIndex = altIndex;
    }

    final void setTitle(int textId)
    {
        valueText = GameCanvas.getText(textId);
    }

    final void setAnimation(Animation animation)
    {
        tiles = animation;
        layoutValid = false;
    }

    final void setOptionArrows(int up, int down)
    {
        layoutValid = false;
        upArrowIndex = up;
        downArrowIndex = down;
    }

    final void setArrowFrames(int prev, int next)
    {
        layoutValid = false;
        prevIndex = prev;
        nextIndex = next;
    }

    final void setScrollFrames(int normal, int focused)
    {
        titleIndex = normal;
        titleFocusIndex = focused;
    }

    final void setMarkerFrames(int leftIcon, int unused, int rightIcon)
    {
        layoutValid = false;
        leftIconIndex = leftIcon;
        rightIconIndex = rightIcon;
    }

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

    final void setViewport(int x, int y, int size)
    {
        if(detailOverride)
        {
            panelX = 10;
            panelY = y;
            if(size > 0)
                panelSize = size;
        }
    }

    final void setGridColors(int header, int footer)
    {
        headerOffset = -1;
        footerOffset = footer;
    }

    final void setHeaderFrames(int left, int right)
    {
        leftImageIndex = left;
        rightImageIndex = right;
    }

    final void setHeaderStyle(int value)
    {
        if(value != 0 && value != 1)
            orientation = 0;
        else
            orientation = value;
    }

    public final void setOptionColors(int x, int y)
    {
        labelX = x;
        labelY = y;
    }

    private void moveSelection(int item, int key)
    {
        if(item < 0)
            return;
        int option = itemData[item * 7 + 5];
        if(key == 4)
            option--;
        else
            option++;
        if(clampAtEnds)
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
        if(itemData[item * 7 + 5] != option)
        {
            int shift;
            if(itemData[item * 7] == 5)
            {
                int newWidth = itemFont.measureText(makeNumberText(item, option));
                shift = itemFont.measureText(makeLabelText(item)) - newWidth;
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

    private void measureArrows()
    {
        leftIconHeight = 0;
        leftIconWidth = 0;
        rightIconHeight = 0;
        rightIconWidth = 0;
        upIconHeight = 0;
        upIconWidth = 0;
        downIconHeight = 0;
        downIconWidth = 0;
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
            if(upArrowIndex >= 0)
            {
                tiles.startFrame(upArrowIndex, 0);
                upIconWidth = tiles.getWidth();
                upIconHeight = tiles.getHeight();
            }
            if(downArrowIndex >= 0)
            {
                tiles.startFrame(downArrowIndex, 0);
                downIconWidth = tiles.getWidth();
                downIconHeight = tiles.getHeight();
            }
        }
    }
}
