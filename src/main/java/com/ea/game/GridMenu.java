package com.ea.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import unnamed.TextBuffer;

// The season calendar: a month grid (weeks from Sunday) with a day cursor, marking the user's games.
// A marked day shows its number in the home or away font, the opponent's logo (mark ids 9100 + team)
// and, once played, the win or loss frame of the animation. The arrows move the cursor by a day or a
// week and cross into the next or previous month; a new month is re-marked by GameStateMachine.
// The code gives no year: months from July on are taken as SEASON_YEAR, the others as the year after.
final class GridMenu
{

    /**
     * July to December are taken as 2005 and January to June as 2006.
     */
    private static final int SEASON_YEAR = 2005;
    /**
     * February has 28 days here; layoutMonth adds the leap day.
     */
    private static final int[] MONTH_DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    // Sakamoto's month offsets for the weekday of a date
    private static final int[] WEEKDAY_OFFSETS = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };

    private GameCanvas host;
    // id the host knows this menu by
    private int actionId;
    // text id of the first month's name, and the id after the last
    private int firstLabel;
    private int lastLabel;
    private int backgroundColor;
    private int gridColor;
    private int highlightColor;
    private int cellWidth;
    private int cellHeight;
    private int spacingX;
    private int spacingY;
    // animation frames of a won and of a lost game
    private int winFrame;
    private int lossFrame;
    private int width;
    private int height;
    // 0: position is the top-left corner, 1: the middle of the top edge, 2: the centre
    private int layoutMode;
    private int originX;
    private int originY;
    private TextBuffer title;
    private TextBuffer monthText;
    // month whose name is in monthText, -1 for none
    private int monthTextFor;
    private TextBuffer dayText;
    private TextLayer titleFont;
    private TextLayer labelFont;
    private TextLayer dayFont;
    private TextLayer homeFont;
    private TextLayer awayFont;
    private Animation tiles;
    // animation clock
    private int elapsed;
    private boolean visible;
    // 0-based month and day under the cursor
    private int month;
    private int day;
    // weekday of the month's first day (0 = Sunday) and the month's length
    private int firstWeekday;
    private int dayCount;
    // per day of the month: side (0 none, 1 home, 2 away), mark id, result (0 none, 1 win, 2 loss), logo
    private int[] markSide;
    private int[] markId;
    private int[] markResult;
    private Image[] markImage;
    // opponents' logos fetched so far, by mark id
    private Hashtable logos;
    private Rect frame;
    private Rect cell;

    GridMenu(GameCanvas host)
    {
        this.host = host;
        markSide = new int[31];
        markId = new int[31];
        markResult = new int[31];
        markImage = new Image[31];
        logos = new Hashtable();
        frame = new Rect();
        cell = new Rect();
        dayText = new TextBuffer();
        monthTextFor = -1;
        firstLabel = -1;
        lastLabel = -1;
        winFrame = -1;
        lossFrame = -1;
        cellWidth = 20;
        cellHeight = 20;
        spacingX = 1;
        spacingY = 1;
        layoutMode = 2;
        setCursor(0, 0);
    }

    final void setLabelRange(int first, int last)
    {
        firstLabel = first;
        lastLabel = last;
        monthTextFor = -1;
    }

    final void setActionId(int id)
    {
        actionId = id;
    }

    final void setColors(int background, int grid, int highlight)
    {
        backgroundColor = background;
        gridColor = grid;
        highlightColor = highlight;
    }

    final void setCellSize(int w, int h)
    {
        cellWidth = w;
        cellHeight = h;
    }

    final void setSpacing(int dx, int dy)
    {
        spacingX = dx;
        spacingY = dy;
    }

    final void setIconFrames(int win, int loss)
    {
        winFrame = win;
        lossFrame = loss;
    }

    final void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    final void setLayoutMode(int mode)
    {
        layoutMode = mode;
    }

    final void setPosition(int x, int y)
    {
        originX = x;
        originY = y;
    }

    final void setTitle(int textId)
    {
        title = GameCanvas.getText(textId);
    }

    final void setCursor(int month, int day)
    {
        // A negative month becomes 0 and month 12 or more wraps. The day is clamped into the month
        // once its length is known, which is why layoutMonth runs first.
        this.month = month < 0 ? 0 : month % 12;
        layoutMonth();
        this.day = day < 0 ? 0 : (day >= dayCount ? dayCount - 1 : day);
    }

    final void setFonts(TextLayer titleFont, TextLayer labelFont)
    {
        this.titleFont = titleFont;
        this.labelFont = labelFont;
    }

    final void setCellFonts(TextLayer dayFont, TextLayer homeFont, TextLayer awayFont)
    {
        this.dayFont = dayFont;
        this.homeFont = homeFont;
        this.awayFont = awayFont;
    }

    final void setAnimation(Animation animation)
    {
        tiles = animation;
    }

    final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    final boolean isVisible()
    {
        return visible;
    }

    // 6 up, 7 down: a week; 8 left, 9 right: a day. Crossing a month's end shows the next or previous month.
    final void handleKey(int key)
    {
        int target = day;
        switch(key)
        {
        case 6:
            target -= 7;
            break;

        case 7:
            target += 7;
            break;

        case 8:
            target--;
            break;

        case 9:
            target++;
            break;

        default:
            return;
        }
        // Going back, layoutMonth must run before the new month's length is added. From the 3rd,
        // up gives −5; in a 31-day month before, the cursor lands on the 27th (index 26).
        if(target < 0)
        {
            month = (month + 11) % 12;
            layoutMonth();
            day = target + dayCount;
            // The marks belong to the month they were set for, so the new month must be marked
            // again.
            GameStateMachine.refreshCalendar();
        } else
        if(target >= dayCount)
        {
            // Going forward, the old month's length is subtracted before layoutMonth changes
            // dayCount. Down from the 29th of a 30-day month gives 35 − 30 = 5, which is the 6th.
            target -= dayCount;
            month = (month + 1) % 12;
            layoutMonth();
            day = target;
            GameStateMachine.refreshCalendar();
        } else
        {
            day = target;
        }
    }

    final void update(int dt)
    {
        elapsed += dt;
    }

    final int getMonth()
    {
        return month;
    }

    final int getDay()
    {
        return day;
    }

    final void clearMarks()
    {
        for(int d = 0; d < 31; d++)
        {
            markSide[d] = 0;
            // −1 means no mark id; finish skips any id below 9100.
            markId[d] = -1;
            markResult[d] = 0;
            markImage[d] = null;
        }

    }

    final void setMark(int day, int side, int id, int result)
    {
        // Days outside 0 to 30 are ignored.
        if(day < 0 || day >= 31)
            return;
        markSide[day] = side;
        markId[day] = id;
        markResult[day] = result;
    }

    // Ends a marking pass: fetches the opponents' logos, once per team (the image cache holds the season's teams).
    final void finish()
    {
        for(int d = 0; d < 31; d++)
        {
            // The logo is cleared every pass, so a day that lost its mark shows no stale logo.
            markImage[d] = null;
            if(markSide[d] == 0 || markId[d] < 9100)
                continue;
            Integer key = new Integer(markId[d]);
            markImage[d] = (Image)logos.get(key);
            if(markImage[d] == null)
            {
                // Mark 9107 shows the logo of team 7.
                markImage[d] = ResourceManager.loadImage(ResourceManager.getTeamImageId(markId[d] - 9100), true);
                if(markImage[d] != null)
                    logos.put(key, markImage[d]);
            }
        }

    }

    final void draw(ClipPainter graphics, boolean framed)
    {
        int x = originX;
        int y = originY;
        if(layoutMode == 1 || layoutMode == 2)
            x -= width >> 1;
        if(layoutMode == 2)
            y -= height >> 1;
        frame.set(x, y, width, height);
        if(framed)
            graphics.fillFramed(frame, gridColor, backgroundColor);
        // The top margin is four times the vertical spacing.
        y += spacingY << 2;
        if(title != null && titleFont != null)
        {
            titleFont.drawText(title, (x + (width >> 1)) - (titleFont.measureText(title) >> 1), y);
            y += titleFont.getLineHeight() + (spacingY << 1);
        }
        // The month name is fetched only when the month changes; setLabelRange resets the cache.
        if(monthTextFor != month)
        {
            // There must be more than month labels. With labels 200 to 212, month 11 uses text
            // 211; with no range set there is no name.
            monthText = firstLabel < 0 || lastLabel - firstLabel <= month ? null : GameCanvas.getText(firstLabel + month);
            monthTextFor = month;
        }
        if(monthText != null && labelFont != null)
        {
            labelFont.drawText(monthText, (x + (width >> 1)) - (labelFont.measureText(monthText) >> 1), y);
            y += labelFont.getLineHeight() + (spacingY << 1);
        }
        // With 20-pixel cells and spacing 1, the grid is 7 × 21 − 1 = 146 wide, centred in the
        // frame.
        int gridWidth = 7 * (cellWidth + spacingX) - spacingX;
        int left = x + ((width - gridWidth) >> 1);
        for(int d = 0; d < dayCount; d++)
        {
            // Days run on from the first weekday's column. If the month starts on a Wednesday (3),
            // the 10th is slot 12: column 5 (Friday), row 1.
            int slot = firstWeekday + d;
            cell.set(left + (slot % 7) * (cellWidth + spacingX), y + (slot / 7) * (cellHeight + spacingY), cellWidth, cellHeight);
            if(d == day)
                graphics.fillRect(cell, highlightColor);
            graphics.drawRect(cell, gridColor);
            if(markImage[d] != null)
            {
                // The logo is clipped to its cell, so one larger than the cell does not cover its
                // neighbours.
                ClipPainter.pushClip();
                graphics.intersectClip(cell);
                graphics.drawImage(markImage[d], (cell.x + (cellWidth >> 1)) - (markImage[d].getWidth() >> 1), (cell.y + (cellHeight >> 1)) - (markImage[d].getHeight() >> 1));
                graphics.popClip();
            }
            TextLayer font = markSide[d] == 1 ? homeFont : (markSide[d] == 2 ? awayFont : dayFont);
            if(font != null)
            {
                dayText.setLength(0);
                dayText.append(d + 1);
                font.drawText(dayText, cell.x + 2, cell.y + 1);
            }
            // A result counts only on a marked day.
            int result = markSide[d] == 0 ? 0 : markResult[d];
            int resultFrame = result == 1 ? winFrame : (result == 2 ? lossFrame : -1);
            if(resultFrame >= 0 && tiles != null)
            {
                // One animation is shared by every cell, so it is restarted at this cell's frame
                // and advanced by the clock before each draw.
                tiles.startFrame(resultFrame, 0);
                tiles.update(elapsed);
                tiles.draw(graphics, (cell.x + cellWidth) - tiles.getWidth() - 1, (cell.y + cellHeight) - tiles.getHeight() - 1);
            }
        }

    }

    // Works out the shown month's length and the weekday of its first day.
    private void layoutMonth()
    {
        int year = month >= 6 ? SEASON_YEAR : SEASON_YEAR + 1;
        dayCount = MONTH_DAYS[month];
        // Leap years follow the Gregorian rule. February here is always 2006, so it never gains a
        // day.
        if(month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
            dayCount++;
        // January and February count as months of the year before in this formula. The final +1 is
        // the day of the month. July 2005: 2005 + 501 − 20 + 5 + 5 + 1 = 2497, and 2497 % 7 = 5, a
        // Friday.
        int y = month < 2 ? year - 1 : year;
        firstWeekday = (y + y / 4 - y / 100 + y / 400 + WEEKDAY_OFFSETS[month] + 1) % 7;
    }
}
