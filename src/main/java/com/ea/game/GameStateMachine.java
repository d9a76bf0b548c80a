/*
 * Runs the front-end menus of a match game as a two-level state machine, where currentState picks
 * the screen family and subState the exact panel layout. initialize must run first to build the
 * fonts, the shared menu animation and the three MenuList panels. After that the host feeds key
 * codes to onKeyPressed, elapsed time to update and a painter to render on each frame. Menu items
 * report back through handleCommand, whose item ids switch screens via setState and setSubState,
 * start matches through launchMatch or open a modal popup with showPopup. setSubState clears and
 * refills all three panels on every call, and the popup, calendar grid and soft key labels are
 * drawn over whichever screen is active.
 */
package com.ea.game;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import unnamed.TextBuffer;
import unnamed.ImageDecoder;
import unnamed.ImageScreen;

public class GameStateMachine {
    /**
     * Screen family used by the switches in onKeyPressed, update and render; -1 after
     * setMenuOpen(false), which matches none of their cases.
     */
    private static int currentState;
    /**
     * Value of currentState before the last setState call; state 2 reads it to drop the splash
     * image when it is entered straight from state 1.
     */
    private static int previousState;
    /**
     * Concrete layout built by setSubState; most key and draw branches test it together with
     * currentState.
     */
    private static int subState;
    /**
     * Substate before the last setSubState call: substate 15 resets the bracket position only when
     * entered from 21, and substate 21 reloads the background only when coming back from 15.
     */
    private static int previousSubState;
    /**
     * Changed only through setMenuOpen, which ignores repeated values; isActive reports it
     * together with inPopup.
     */
    private static boolean menuOpen;

    // Splash timing
    private static int splashTimer;
    /**
     * Splash step counter: steps 0 and 1 show images 514 and 514+1, step 2 shows the version
     * dialog, and reaching 3 switches to state 2.
     */
    private static int splashStep;
    /**
     * -1 until the first update call, which seeds it with the current time so the first frame
     * delta is 0.
     */
    private static int lastFrameTime = -1;

    /**
     * Created once in setState(2) and kept afterwards; while substate 1 is active it receives the
     * keys, the per-frame advance and the drawing.
     */
    private static ImageScreen pageView;

    /**
     * General-purpose menu with room for 15 items; most substates put their whole content here.
     */
    private static MenuList mainPanel = new MenuList();
    /**
     * Secondary list used for starters, team pickers and the left column of tables; in state 4 it
     * is focused when activePanelIndex is 1.
     */
    private static MenuList leftPanel = new MenuList();
    /**
     * Secondary list used for the bench, the second picker and the right column of tables; in
     * state 4 it is focused when activePanelIndex is 2.
     */
    private static MenuList rightPanel = new MenuList();

    /**
     * Full-screen image behind the menus; set to null before each reload and while a match runs.
     */
    private static Image background;
    /**
     * Animation shared by all panels, the popup and the arrow hints; every draw first calls
     * startFrame with the frame it needs, since the previous user may have left another frame
     * selected.
     */
    private static Animation menuTiles;
    /**
     * Frame set used by drawResultPanel to paint the two score numbers.
     */
    private static SpriteSheet numberFont;

    // Version / help text dialog
    private static TextWrapper dialog;

    /**
     * Reusable bounds for the splash version dialog, set each time to the screen inset by 4 pixels
     * on every side.
     */
    private static Rect clipRect = new Rect();

    /**
     * Host passed to initialize; handed to the panels and the calendar grid and used for quitting.
     */
    private static GameCanvas gameHost;

    /**
     * Main font, used for list items, popup text and the help and version dialogs.
     */
    private static TextLayer font;
    private static TextLayer smallFont;
    private static TextLayer tableValueFont;
    /**
     * Line height of font, cached once in initialize and used for popup rows, rating rows and
     * bracket spacing.
     */
    private static int lineHeight;
    private static int screenHeight;
    private static int screenWidth;

    // Popup state
    private static boolean inPopup = false;
    /**
     * Popup size is computed in openPopup; its x and y are recomputed in render on every frame so
     * it stays centred.
     */
    private static Rect popupRect = new Rect();
    /**
     * Wrapped main message of the open popup, or null when the popup has no message id.
     */
    private static TextWrapper popupMessage;
    /**
     * Wrapped detail text of the open popup; it comes from a detail id or from messageText and is
     * the part that scrolls.
     */
    private static TextWrapper popupDetail;
    /**
     * Option labels are loaded into these buffers by openPopup; the three buffers are reused for
     * each popup.
     */
    private static TextBuffer optionText0 = new TextBuffer();
    private static TextBuffer optionText1 = new TextBuffer();
    private static TextBuffer optionText2 = new TextBuffer();
    /**
     * Number of popup options, 0 to 3; an option counts only when its action id is not negative.
     */
    private static int optionCount;
    /**
     * Command ids that handleCommand receives when option 0, 1 or 2 is confirmed; a negative id
     * means that option is absent.
     */
    private static int action0;
    private static int action1;
    private static int action2;
    /**
     * openPopup starts this on the last option, or at -1 when the popup has no options, so
     * confirming then sends command -1.
     */
    private static int selectedOption; // 0..optionCount-1 within the popup
    /**
     * Command run when key 13 cancels the popup; when negative, cancelling does nothing and
     * showPopup hides the left soft key.
     */
    private static int cancelAction;
    /**
     * Y of the first option row, measured from the popup origin plus the 4-pixel inset used in
     * render.
     */
    private static int optionsY;
    /**
     * Popup 14 suspends the result ticker of states 12 to 14 in both update and render while it is
     * shown.
     */
    private static int lastPopupId;
    /**
     * Set by the first two options of popup 14; launchMatch passes it to the match only while
     * setting 11 is non-zero.
     */
    private static boolean tipsInMatch = false;

    // ---- Soft key state ----
    private static int leftSoftTextId = -1;
    /**
     * -1 hides the right soft key box; any other value is a text id whose label and width
     * setSoftKeys caches.
     */
    private static int rightSoftTextId = -1;
    /**
     * showPopup saves the soft keys here, and they are restored when a popup option is confirmed
     * or the popup is cancelled.
     */
    private static int prevLeftSoftTextId = -1;
    private static int prevRightSoftTextId = -1;
    private static TextBuffer leftSoftLabel = new TextBuffer();
    private static TextBuffer rightSoftLabel = new TextBuffer();
    /**
     * Cached label widths so render can centre each label in its 50-pixel box without measuring it
     * every frame.
     */
    private static int leftLabelWidth;
    private static int rightLabelWidth;

    /**
     * Help topic 301 to 304; topic minus 301 is the page, so topic 303 uses title text 283 and
     * body text 288.
     */
    private static int helpTopicId;
    /**
     * -1 means no tip; values 0 to 6 make popup 8 show tip texts 238 and 245 plus the index
     * instead of falling through to popup 9.
     */
    private static int tipIndex;

    /**
     * 256-character buffer filled by setMessage; openPopup shows it as the detail when no detail
     * id is given, and clearPopup empties it.
     */
    private static TextBuffer messageText;
    /**
     * Score texts for the result panel; the ticker render also reuses homeScoreText as scratch for
     * both scores of each line.
     */
    private static TextBuffer homeScoreText;
    private static TextBuffer awayScoreText;

    // Squad listing texts
    private static TextBuffer[] lineupHeaderTexts;
    /**
     * Lineup texts in groups of four columns per player: 20 entries for 5 starters and 44 for up
     * to 11 bench players.
     */
    private static TextBuffer[] starterTexts;
    private static TextBuffer[] benchTexts;
    /**
     * Which state-4 list has focus: 1 for the starters in leftPanel, 2 for the bench in
     * rightPanel.
     */
    private static int activePanelIndex;

    /**
     * Comparison table of 8 rows by 3 columns, 24 entries: home value, stat label, away value.
     */
    private static TextBuffer[] comparisonHeaderTexts;
    private static TextBuffer[] comparisonTexts;
    private static TextBuffer[] playerHeaderTexts;
    private static TextBuffer[] statHeaderTexts;
    /**
     * Player table: 16 rows of 2 name columns in playerTexts and 16 rows of 9 stat columns in
     * playerStatTexts, 144 entries.
     */
    private static TextBuffer[] playerTexts;
    private static TextBuffer[] playerStatTexts;

    /**
     * State-6 focus row: 0 for the home picker, 1 for the away picker, 2 for the match length row.
     */
    private static int tabIndex;
    /**
     * Decides which side the user controls; launchMatch passes 0 for home and 1 for away.
     */
    private static boolean userIsHome;
    /**
     * Team ids for the next match; ids of 30 or more make launchMatch build all-star rosters
     * first.
     */
    private static int selectedHomeTeam;
    private static int selectedAwayTeam;

    /**
     * Team logos drawn by several screens; setSubState clears both, so a substate that needs them
     * must load them after that reset.
     */
    private static Image homeLogo;
    private static Image awayLogo;

    /**
     * Bar counts from 1 to 10 for two teams, ten per side: entries 0 to 9 for side 0 and 10 to 19
     * for side 1, filled by setSideTeam.
     */
    private static int[] ratingBars;
    /**
     * Schedule grid for substate 22; while it exists and is visible it receives the keys first and
     * is drawn over the current screen.
     */
    private static GridMenu calendar;
    /**
     * Schedule index that the ticker of states 12 to 14 simulates next.
     */
    private static int matchCursor;
    /**
     * Ring buffer of the four newest ticker results, four ints each: home team, away team, home
     * score, away score.
     */
    private static int[] historyData;
    /**
     * Count of all results simulated by the ticker; count modulo 4 picks the ring slot, so the
     * fifth result overwrites the first.
     */
    private static int historyCount;
    /**
     * Team shown in the season stats and comparison screens, kept in 0 to 29 by wrapping.
     */
    private static int statsTeam;
    /**
     * Time of the last ticker step; update steps again only when more than 300 ms have passed
     * since it.
     */
    private static int lastPollTime;
    /**
     * Standings view: division -1 shows the whole conference, otherwise one division of five
     * teams. Keys walk conference 0, divisions 0 to 2, conference 1, then divisions 3 to 5.
     */
    private static int standingsConference;
    private static int standingsDivision;
    /**
     * Standings texts of 15 rows by 4 columns, 60 entries, created on first entry to substate 28
     * and freed by command 2700.
     */
    private static TextBuffer[] standingsHeaderTexts;
    private static TextBuffer[] standingsTexts;
    /**
     * Per-row bracket texts and logos, sized to bracketRowCount by setSubState(15).
     */
    private static TextBuffer[] bracketSeedTexts;
    private static TextBuffer[] bracketNameTexts;
    private static Image[] bracketLogos;

    /**
     * Bracket column 0 to 6; the round shown is its distance from the nearer edge column, so
     * columns 0 and 6 share round 0 and column 3 is round 3.
     */
    private static short bracketColumn;
    /**
     * Which half of a four-pair round is shown (0 or 1); the keys change it only in edge columns 0
     * and 6.
     */
    private static short bracketHalf;
    private static short bracketRowCount;

    /**
     * While set, the language list is drawn centred over a plain fill and picking a language leads
     * to the sound popup of state 0.
     */
    public static boolean firstRun;
    /**
     * Set to true when a settings, help or stats screen is opened during an active match session;
     * this class only sets it.
     */
    public static boolean exitRequested;

    /**
     * Scores currently shown by the result panel, allocated the first time substate 24 or 38 is
     * built.
     */
    private static int[] resultScores;

    static {
        new TextBuffer();
    }

    /**
     * Resets the state and the default friendly teams 12 and 20; initialize builds one instance
     * only for these static writes and does not keep it.
     */
    public GameStateMachine() {
        currentState = -1;
        selectedHomeTeam = 12;
        selectedAwayTeam = 20;
    }

    /**
     * Caches a soft key label and its width; -1 skips the load, and render then hides that box
     * because it tests the id and not the buffer.
     */
    private static void setSoftKeys(int left, int right) {
        leftSoftTextId = left;
        rightSoftTextId = right;
        if (leftSoftTextId != -1) {
            GameCanvas.loadText(leftSoftTextId, leftSoftLabel);
            leftLabelWidth = smallFont.measureText(leftSoftLabel);
        }
        if (rightSoftTextId != -1) {
            GameCanvas.loadText(rightSoftTextId, rightSoftLabel);
            rightLabelWidth = smallFont.measureText(rightSoftLabel);
        }
    }

    /**
     * Must run before any other call, since every panel, font and the shared animation are set up
     * here; all state fields start at -1 so the first setState records -1 as previous.
     */
    public static void initialize(GameCanvas host) {
        new GameStateMachine();
        gameHost = host;

        previousState = -1;
        currentState = -1;
        previousSubState = -1;
        subState = -1;

        // Preallocated buffers: 256 characters for popup messages, 16 for each score.
        messageText = new TextBuffer(256, '\0');
        homeScoreText = new TextBuffer(16, '\0');
        awayScoreText = new TextBuffer(16, '\0');

        // Load fonts
        numberFont = ResourceManager.getFrameSet(1798, -1, 1799, false);
        font = GameCanvas.getFont(0);
        smallFont = GameCanvas.getFont(1);
        lineHeight = font.getLineHeight();
        // Table values use the same font index as smallFont.
        tableValueFont = GameCanvas.getFont(1);

        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;

        // Builds the shared animation from resource 1796 plus a second part; the panels, popup and
        // calendar all draw frames from it.
        menuTiles = ResourceManager.getAnimation(1796, true);
        menuTiles.addPart(1794, -1, 1795, true);
        menuTiles.startFrame(0, 0);

        background = null;

        // Main menu settings that setSubState does not reset on each call: capacity, host, fonts,
        // list layout and animation.
        mainPanel.setCapacity(15);
        mainPanel.setHost(gameHost);
        mainPanel.setFonts(font, smallFont, font);
        mainPanel.setListLayout(0);
        mainPanel.setPadding(2, 2, 2);
        mainPanel.setAnimation(menuTiles);
        mainPanel.setWrapping(true, true);

        // Side lists show at most 20 rows; the left list stores up to 30 items, the right one 17.
        leftPanel.setMaxRows(20);
        leftPanel.setCapacity(30);
        leftPanel.setHost(gameHost);
        leftPanel.setFonts(font, smallFont, tableValueFont);
        leftPanel.setListLayout(0);
        leftPanel.setAnimation(menuTiles);
        leftPanel.setWrapping(true, true);

        rightPanel.setMaxRows(20);
        rightPanel.setCapacity(17);
        rightPanel.setHost(gameHost);
        rightPanel.setFonts(font, smallFont, tableValueFont);
        rightPanel.setListLayout(0);
        rightPanel.setAnimation(menuTiles);
        rightPanel.setWrapping(true, true);

        // Two sides of ten bars each, matching base = side * 10 in setSideTeam.
        ratingBars = new int[20];
        tipIndex = -1;
    }

    /**
     * Maps raw keys to mainPanel actions (2 to 2, 3 to 1, 4 to 4, 5 to 3, 13 to 5, 14 to 0) and
     * reports whether the key was one of them.
     */
    private static boolean handleNavKey(int key) {
        int action = -1;

        switch (key) {
            case 2:
                action = 2;
                break;
            case 3:
                action = 1;
                break;
            case 4:
                action = 4;
                break;
            case 5:
                action = 3;
                break;
            case 13:
                action = 5;
                break;
            case 14:
                action = 0;
                break;
        }

        if (action != -1) {
            mainPanel.handleAction(action);
            return true;
        }
        return false;
    }

    /**
     * Key 2 or 3 sends action 10 or 11 to both table columns so their rows scroll together; 4 and
     * 5 move only the right-hand stat column.
     */
    private static boolean handleTableKey(int key) {
        switch (key) {
            case 2:
                leftPanel.handleAction(10);
                rightPanel.handleAction(10);
                return true;
            case 3:
                leftPanel.handleAction(11);
                rightPanel.handleAction(11);
                return true;
            case 4:
                rightPanel.handleAction(12);
                return true;
            case 5:
                rightPanel.handleAction(13);
                return true;
            default:
                return false;
        }
    }

    // ---- Key handling ----
    public static boolean forwardKey(int key) {
        // While the page view substate runs, every key goes to the view and true is returned so
        // the caller can stop there.
        if (subState == 1) {
            pageView.handleKey(key);
            return true;
        }
        return false;
    }

    public static void onKeyPressed(int key) {
        // Keys 15 and 16 are folded into 13 and 14 first, so every handler below only tests 13 and
        // 14.
        if (key == 15) {
            key = 13;
        } else if (key == 16) {
            key = 14;
        }

        // ---- Popup takes priority ----
        if (inPopup) {
            // The popup is modal: every key returns here. Key 2 and 3 become popup actions 2 and 1
            // (scroll detail or move the selection), 13 cancels and 14 confirms.
            switch (key) {
                case 2:
                    handlePopupKey(2);
                    return;
                case 3:
                    handlePopupKey(1);
                    return;
                case 13:
                    handlePopupKey(5);
                    break;
                case 14:
                    handlePopupKey(0);
                    return;
            }
            return;
        }

        // ---- Calendar menu takes priority ----
        if (calendar != null && calendar.isVisible()) {
            // The visible calendar takes all keys: 2 to 5 map to grid codes 6 to 9, 13 hides it
            // and 14 picks a day.
            switch (key) {
                case 2:
                    calendar.handleKey(6);
                    return;
                case 3:
                    calendar.handleKey(7);
                    return;
                case 4:
                    calendar.handleKey(8);
                    return;
                case 5:
                    calendar.handleKey(9);
                    return;
                case 13:
                    calendar.setVisible(false);
                    // Closing the calendar from substate 22 rebuilds the season menu; with the
                    // extra playoff item at the top, row 1 is the play entry again.
                    if (subState == 22) {
                        setSubState(21);
                        if (SeasonData.isRegularSeasonOver() && !SeasonData.isPlayoffPhase()) {
                            mainPanel.select(1);
                        }
                    }
                    break;
                case 14:
                    if (subState == 22) {
                        // The grid month and day are 0-based while the schedule uses 1-based
                        // values, hence the +1 on both.
                        int[] match = SeasonData.findScheduleEntry(calendar.getMonth() + 1, calendar.getDay() + 1);

                        if (match != null) {
                            SeasonData.selectGame(match[0]);
                            // An unplayed game opens the match menu with its teams (entry 5 home,
                            // entry 4 away); a played one shows its result. A day without a game
                            // does nothing.
                            if (!SeasonData.isPlayed(match[0])) {
                                selectedHomeTeam = match[5];
                                selectedAwayTeam = match[4];
                                userIsHome = selectedHomeTeam == SeasonData.getUserTeam();
                                setSubState(23);
                                break;
                            }
                            setSubState(24);
                        }
                        return;
                    }
                    break;
            }
            return;
        }

        switch (currentState) {
            case 1:
                // While the version dialog exists, keys 2 and 3 scroll it and every other key is
                // ignored.
                if (dialog != null) {
                    switch (key) {
                        case 2:
                            dialog.scrollUp();
                            break;
                        case 3:
                            dialog.scrollDown();
                            break;
                    }
                    return;
                }
                break;

            case 2:
            case 3:
            case 7:
                // The about dialog of substate 4 scrolls on 2 and 3, and 13 runs the panel's back
                // action; other keys are dropped.
                if (subState == 4) {
                    switch (key) {
                        case 2:
                            dialog.scrollUp();
                            return;
                        case 3:
                            dialog.scrollDown();
                            return;
                        case 13:
                        case 16:
                            mainPanel.handleAction(5);
                            return;
                    }
                    return;
                }
                handleNavKey(key);
                return;

            case 4: {
                // Lineup screen: 2 and 3 move inside the focused list, 13 steps back from bench to
                // starters or leaves, 14 moves to the bench or confirms a swap.
                MenuList focused = activePanelIndex == 1 ? leftPanel : rightPanel;

                switch (key) {
                    case 2:
                        focused.handleAction(2);
                        return;
                    case 3:
                        focused.handleAction(1);
                        return;
                    case 13:
                        if (activePanelIndex == 2) {
                            activePanelIndex = 1;
                            return;
                        }
                        mainPanel.handleAction(5);
                        return;
                    case 14:
                        if (activePanelIndex == 1) {
                            activePanelIndex = 2;
                            // Row 0 of each list is the header, so the bench starts on row 1.
                            rightPanel.select(1);
                            return;
                        }
                        // Focus indices minus 1 skip the header rows; after the swap, substate 7
                        // refills the texts and puts focus back on the starters.
                        SeasonData.swapLineup(leftPanel.focusIndex - 1, rightPanel.focusIndex - 1, BattleScreen.getUserSide(), true);
                        setSubState(7);
                        return;
                }
                return;
            }

            case 6: {
                // Tab 0 and 1 focus the team pickers, tab 2 the length row in mainPanel.
                MenuList focusedPanel = tabIndex < 2 ? (tabIndex == 0 ? leftPanel : rightPanel) : mainPanel;
                // Reads offset 1 of the focused row's 7-int record; picker rows carry ids 801 and
                // 802, so subtracting 801 gives side 0 or 1.
                int side = (!focusedPanel.layoutValid ? -1 : focusedPanel.itemData[focusedPanel.focusIndex * 7 + 1]) - 801;

                switch (key) {
                    case 2:
                    case 3: {
                        // Key 3 moves to the next tab up to 2; key 2 moves back unless already at
                        // tab 0.
                        int prevColumn = tabIndex;

                        if (key == 3 && tabIndex < 2) {
                            tabIndex++;
                        } else if (key == 2 && tabIndex >= 0 && prevColumn != 0) {
                            tabIndex--;
                        }

                        // Moving between the two team pickers gives the user the other team
                        if (prevColumn < 2 && tabIndex < 2 && tabIndex != prevColumn) {
                            userIsHome = !userIsHome;
                        }

                        // Rebuilding substate 8 resets the length option, so its value is read
                        // first and written into mainPanel.itemData[12] after the rebuild to keep
                        // the user's choice.
                        int savedValue = mainPanel.getOptionValue(1);

                        setSubState(8);
                        mainPanel.itemData[12] = savedValue;
                        return;
                    }
                    case 4:
                    case 5:
                        if (key == 4) {
                            // Changing a picker also calls setSideTeam so the logo and rating bars
                            // follow the new team at once.
                            focusedPanel.handleAction(4);
                        } else {
                            focusedPanel.handleAction(3);
                        }

                        if (tabIndex < 2) {
                            setSideTeam(side, focusedPanel.getSelectedValue());
                        }
                        return;
                    case 13:
                        mainPanel.handleAction(5);
                        return;
                    case 14:
                        // Key 14 starts the match, after the tips popup when setting 11 is on.
                        requestStart();
                        return;
                }
                return;
            }

            case 8:
                // Help page text scrolls with 2 and 3, and 13 returns to the help list.
                if (subState == 11) {
                    switch (key) {
                        case 2:
                            dialog.scrollUp();
                            return;
                        case 3:
                            dialog.scrollDown();
                            return;
                        case 13:
                        case 16:
                            mainPanel.handleAction(5);
                            return;
                    }
                    return;
                }
                handleNavKey(key);
                return;

            case 9:
                // In state 9, keys 13 and 14 reach mainPanel before the substate checks, so they
                // act even on the comparison and end screens.
                switch (key) {
                    case 13:
                        mainPanel.handleAction(5);
                        break;
                    case 14:
                        mainPanel.handleAction(0);
                        break;
                }

                // Substate 39 scrolls the comparison table with 2 and 3.
                if (subState == 39) {
                    switch (key) {
                        case 2:
                            leftPanel.handleAction(10);
                            return;
                        case 3:
                            leftPanel.handleAction(11);
                            break;
                    }
                    return;
                }
                if (subState == 41) {
                    switch (key) {
                        case 2:
                            mainPanel.handleAction(2);
                            return;
                        case 3:
                            mainPanel.handleAction(1);
                            break;
                    }
                }
                break;

            case 10: {
                // Season player stats: 13 fires the back action, 4 and 5 page the stat columns, 2
                // and 3 scroll both lists, and 6 and 7 cycle the team.
                if (subState == 26) {
                    if (key == 13) {
                        mainPanel.handleAction(5);
                    }
                    switch (key) {
                        case 4:
                            rightPanel.handleAction(13);
                            break;
                        case 5:
                            rightPanel.handleAction(12);
                            break;
                        default:
                            handleTableKey(key);
                            break;
                    }
                    switch (key) {
                        case 6:
                            // Wraps below 0 to 29 and at 30 to 0, then refills the table and the
                            // title for the new team.
                            if (--statsTeam < 0) {
                                statsTeam = 29;
                            }
                            fillPlayerStatTexts(statsTeam, 1);
                            mainPanel.setTitle(9000 + statsTeam);
                            return;
                        case 7:
                            if (++statsTeam >= 30) {
                                statsTeam = 0;
                            }
                            fillPlayerStatTexts(statsTeam, 1);
                            mainPanel.setTitle(9000 + statsTeam);
                            break;
                    }
                    return;
                }

                // Season comparison of the user's team against statsTeam; 2 and 3 scroll, 4 and 5
                // step through the other 29 teams with wrapping.
                if (subState == 27) {
                    if (key == 13) {
                        mainPanel.handleAction(5);
                    }
                    switch (key) {
                        case 2:
                            leftPanel.handleAction(10);
                            return;
                        case 3:
                            leftPanel.handleAction(11);
                            return;
                        case 4:
                        case 5:
                            statsTeam += key == 4 ? -1 : 1;

                            if (statsTeam < 0) {
                                statsTeam = 29;
                            }
                            if (statsTeam >= 30) {
                                statsTeam = 0;
                            }

                            // Skip the user's own team
                            if (statsTeam == SeasonData.getUserTeam()) {
                                // Repeating the same key steps once more: with the user on team 5,
                                // pressing 5 from team 4 lands on 5 and recurses to 6.
                                onKeyPressed(key);
                                return;
                            }
                            fillComparisonTexts(1);
                            break;
                    }
                    return;
                }

                if (subState == 15) {
                    switch (key) {
                        case 2:
                            // Key 2 and 3 switch halves only in edge columns 0 and 6, where a
                            // round can have more pairs than fit on screen.
                            if ((bracketColumn == 0 || bracketColumn == 6) && bracketHalf > 0) {
                                bracketHalf--;
                            }
                            setSubState(15);
                            return;
                        case 3:
                            if ((bracketColumn == 0 || bracketColumn == 6) && bracketHalf < 1) {
                                bracketHalf++;
                            }
                            setSubState(15);
                            return;
                        case 4:
                            // Moving between columns 0 to 6 resets the half to 0; each move
                            // rebuilds substate 15 so the rows show the new round.
                            if (bracketColumn > 0) {
                                bracketColumn--;
                            }
                            bracketHalf = 0;
                            setSubState(15);
                            return;
                        case 5:
                            if (bracketColumn < 6) {
                                bracketColumn++;
                            }
                            bracketHalf = 0;
                            setSubState(15);
                            break;
                        case 13:
                            mainPanel.handleAction(5);
                            return;
                        case 14:
                            return;
                    }
                    return;
                }

                if (subState == 28) {
                    if (key == 13) {
                        mainPanel.handleAction(5);
                        return;
                    }
                    switch (key) {
                        case 2:
                            leftPanel.handleAction(10);
                            return;
                        case 3:
                            leftPanel.handleAction(11);
                            return;
                        case 4:
                            // Key 4 walks back through the standings order and stops at the whole
                            // of conference 0.
                            if (standingsDivision == -1 && standingsConference == 0) {
                                return;
                            }

                            if (standingsDivision == -1) {
                                if (standingsConference == 1) {
                                    standingsConference = 0;
                                    standingsDivision = 2;
                                }
                            } else if (standingsDivision == 3) {
                                standingsDivision = -1;
                            } else {
                                standingsDivision--;
                            }
                            break;
                        case 5:
                            // Key 5 walks forward: conference 0, divisions 0 to 2, conference 1,
                            // divisions 3 to 5, and stops at division 5.
                            if (standingsDivision == -1) {
                                if (standingsConference == 0) {
                                    standingsDivision = 0;
                                } else {
                                    standingsDivision = 3;
                                }
                            } else if (standingsDivision == 2) {
                                standingsDivision = -1;
                                standingsConference = 1;
                            } else if (standingsDivision != 5) {
                                standingsDivision++;
                            }
                            break;
                        default:
                            return;
                    }
                    setSubState(28);
                    return;
                }

                boolean useRight = false;
                MenuList activeList;

                // In setup substates 29 and 12, 2 and 3 go to rightPanel; 4 and 5 go to rightPanel
                // only when its focus is not row 0, otherwise to the left team picker; other keys
                // go to leftPanel. Every other substate uses mainPanel.
                if (subState != 29 && subState != 12) {
                    activeList = mainPanel;
                } else if (key != 2 && key != 3) {
                    if (key != 4 && key != 5) {
                        activeList = leftPanel;
                    } else if (rightPanel.focusIndex == 0) {
                        activeList = leftPanel;
                    } else {
                        activeList = rightPanel;
                        useRight = true;
                    }
                } else {
                    activeList = rightPanel;
                }

                switch (key) {
                    case 2:
                        // Moving up from row 1 of the right list also selects the picker row 0 on
                        // the left.
                        if (!useRight && rightPanel.focusIndex == 1) {
                            leftPanel.select(0);
                        }
                        activeList.handleAction(2);
                        return;
                    case 3:
                        activeList.handleAction(1);
                        // After any move down, the left list is put on row 1.
                        leftPanel.select(1);
                        return;
                    case 4:
                        activeList.handleAction(4);
                        // A picker change in a setup screen updates the home team, its logo and
                        // its bars.
                        if (!useRight && (subState == 29 || subState == 12)) {
                            setSideTeam(0, activeList.getSelectedValue());
                        }
                        return;
                    case 5:
                        activeList.handleAction(3);
                        if (!useRight && (subState == 29 || subState == 12)) {
                            setSideTeam(0, activeList.getSelectedValue());
                        }
                        return;
                    case 13:
                        activeList.handleAction(5);
                        return;
                    case 14:
                        activeList.handleAction(0);
                        return;
                }
                return;
            }

            case 11:
                // In-match stats: 13 runs mainPanel's back action before the substate checks.
                if (key == 13) {
                    mainPanel.handleAction(5);
                }

                // Substate 33 scrolls the comparison; the stats menu moves with 2 and 3 and
                // selects with 14.
                if (subState != 34 && subState != 35) {
                    if (subState == 33) {
                        switch (key) {
                            case 2:
                                leftPanel.handleAction(10);
                                return;
                            case 3:
                                leftPanel.handleAction(11);
                                break;
                        }
                        return;
                    }
                    switch (key) {
                        case 2:
                            mainPanel.handleAction(2);
                            return;
                        case 3:
                            mainPanel.handleAction(1);
                            return;
                        case 14:
                            mainPanel.handleAction(0);
                            break;
                    }
                    return;
                }

                // Player tables 34 and 35 page the stat columns with 4 and 5; everything else goes
                // to handleTableKey.
                switch (key) {
                    case 4:
                        rightPanel.handleAction(13);
                        return;
                    case 5:
                        rightPanel.handleAction(12);
                        return;
                    default:
                        handleTableKey(key);
                        return;
                }

            // Ticker states and the language list use plain menu navigation.
            case 12:
            case 13:
            case 14:
                handleNavKey(key);
                return;

            case 15:
                handleNavKey(key);
                return;
        }
    }

    // ---- Per-state update ----
    public static void update(int nowMs) {
        // Seeding on the first call makes that frame's delta 0 and not the full clock value.
        if (lastFrameTime == -1) {
            lastFrameTime = nowMs;
        }

        int dt = nowMs - lastFrameTime;

        lastFrameTime = nowMs;

        // Blink timer flips the panel's alternate font each time it passes 500 ms, then restarts
        // from 0.
        mainPanel.elapsed += dt;
        mainPanel.blinkTimer += dt;
        if (mainPanel.blinkTimer > 500) {
            mainPanel.useAltFont = !mainPanel.useAltFont;
            mainPanel.blinkTimer = 0;
        }

        switch (currentState) {
            case 1: // Splash sequence
                // Each splash step lasts 2000 ms of frame deltas; on expiry the old image and
                // dialog are dropped before the next step loads.
                splashTimer -= dt;
                if (splashTimer <= 0) {
                    splashStep++;
                    background = null;
                    dialog = null;

                    if (splashStep == 3) {
                        // Music starts at the end of the splash only if setting 6 is non-zero.
                        if (GameCanvas.getSetting(6) != 0) {
                            GameCanvas.playMusic();
                        }

                        setState(2);
                        return;
                    }

                    splashTimer = 2000;

                    // Step 1 loads image 515; step 2 has no image and builds the version dialog.
                    if (splashStep != 2) {
                        background = null;
                        background = ResourceManager.loadImage(514 + splashStep, false);
                        return;
                    }

                    if (dialog == null) {
                        // The version comes from the MIDlet-Version application property and is
                        // placed into text 285 as its argument.
                        TextBuffer title = GameCanvas.getText(285).withArg(GameCanvas.midlet.getAppProperty("MIDlet-Version"));

                        clipRect.set(4, 4, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 8);

                        dialog = new TextWrapper(font, title, clipRect, menuTiles, 2, 3, 0, 0);
                        return;
                    }
                }
                break;

            case 2:
            case 7:
            case 8:
                // While the page view runs it advances each frame; when it stops, the main menu is
                // rebuilt with item 4 selected.
                if (subState == 1) {
                    if (pageView != null && pageView.isRunning()) {
                        pageView.advance();
                        return;
                    }
                    setSubState(0);
                    mainPanel.selectById(4);
                    return;
                }
                break;

            case 10:
                // While the calendar grid exists it is the only thing updated in state 10.
                if (calendar != null) {
                    calendar.update(dt);
                    return;
                }
                break;

            case 12:
            case 13:
            case 14:
                // Simulate the remaining matches of the day, one every 300 ms
                if (nowMs - lastPollTime > 300) {
                    // One schedule step per poll; popup 14 freezes the ticker while it is open.
                    lastPollTime = nowMs;

                    if (inPopup && lastPopupId == 14) {
                        break;
                    }

                    // The cursor steps past the current match, so the loop below does not simulate
                    // it; states 12 and 13 handle it on their own path.
                    if (matchCursor == SeasonData.getCurrentMatch()) {
                        matchCursor = SeasonData.getNextMatch(matchCursor);
                    }

                    int currentDay = SeasonData.getDay(SeasonData.getCurrentIndex());
                    int[] match = null;
                    // A failed read leaves match null, which the checks below treat as the end of
                    // the schedule.
                    try {
                        match = SeasonData.readSchedule(matchCursor);
                    } catch (IOException ignored) {
                    }

                    // States 12 and 13 stop when the schedule ends or the cursor has moved past
                    // the current match onto another day. State 12 then starts the user's match;
                    // state 13 simulates it, saves and shows its result.
                    if (currentState != 14 && (match == null || matchCursor > SeasonData.getCurrentMatch() && match[3] != currentDay)) {
                        ResourceManager.clearCache();
                        SeasonData.saveState();

                        if (currentState == 12) {
                            requestStart();
                            return;
                        }

                        SeasonData.simulateMatch(SeasonData.getCurrentMatch());
                        SeasonData.saveState();
                        setState(10);
                        setSubState(24);

                        historyData = null;
                        return;
                    }

                    // State 14 keeps simulating across days: at the end of the schedule it shows
                    // the season result, and it stops at the calendar when getNextUserGame finds a
                    // game from the cursor's predecessor on.
                    if (currentState == 14 && match == null) {
                        SeasonData.saveState();
                        setState(10);
                        showSeasonResult();

                        historyData = null;
                        return;
                    }

                    if (currentState == 14 && SeasonData.getNextUserGame(matchCursor - 1) >= 0) {
                        setState(10);
                        setSubState(22);

                        historyData = null;
                        return;
                    }

                    SeasonData.simulateMatch(matchCursor);

                    // The newest result goes to slot count % 4; for example, with historyCount 5
                    // it writes ints 4 to 7 of historyData.
                    int[] scores = new int[2];
                    int idx = historyCount % 4;

                    SeasonData.getScore(matchCursor, scores);
                    historyCount++;

                    historyData[idx << 2] = match[5];
                    historyData[(idx << 2) + 1] = match[4];
                    historyData[(idx << 2) + 2] = scores[0];
                    historyData[(idx << 2) + 3] = scores[1];

                    // Logos are loaded with the cache flag set, so the ticker render can fetch
                    // them again.
                    ResourceManager.loadImage(ResourceManager.getTeamImageId(match[5]), true);
                    ResourceManager.loadImage(ResourceManager.getTeamImageId(match[4]), true);

                    matchCursor = SeasonData.getNextMatch(matchCursor);
                }
                break;
        }
    }

    // ---- Per-state render ----
    public static void render(ClipPainter g) {
        // Screen content first, then the calendar, soft keys and popup, so each later layer covers
        // the earlier ones.
        switch (currentState) {
            case 0:
                g.fillRect(null, -8355712);
                break;

            case 1: // Splash sequence
                // Step 2 shows the version dialog on a fill; other steps centre the image, e.g.
                // screen width 176 and image width 120 give x = 28.
                if (splashStep == 2) {
                    g.fillRect(null, -16777216);
                    dialog.draw(g);
                    break;
                }

                g.fillRect(null, -1);
                if (background != null) {
                    g.drawImage(background, screenWidth - background.getWidth() >> 1, screenHeight - background.getHeight() >> 1);
                }
                break;

            case 2:
            case 7:
                // The page view draws straight onto the underlying Graphics and replaces the whole
                // menu frame.
                if (subState == 1) {
                    pageView.render(g.getGraphics());
                    return;
                }

                if (background != null) {
                    g.drawImage(background, 0, 0);
                }

                if (currentState == 7 && subState == 9 || subState == 10) {
                    mainPanel.drawTitle(g);
                } else {
                    // During an active match session the menu draws centred and the break skips
                    // the about dialog.
                    if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                        mainPanel.drawCentered(g);
                        break;
                    }
                    mainPanel.draw(g);
                }

                if (subState == 4 && dialog != null) {
                    dialog.draw(g);
                }
                break;

            case 3:
                if (subState == 4) {
                    dialog.draw(g);
                    break;
                }
                mainPanel.drawTitle(g);
                break;

            case 4:
                // Lineup screen: starters at y 25 and bench at y 115, both 2 pixels from the left
                // edge.
                mainPanel.drawCentered(g);
                leftPanel.drawAt(g, 2, 25);
                rightPanel.drawAt(g, 2, 115);
                break;

            case 6:
                // Match setup: two pickers stacked at y 24 and 101, each with a framed box holding
                // three rating rows with labels 334, 335 and 44.
                if (subState == 8) {
                    Rect sidebarRect = ResourceManager.obtainRect();

                    g.drawImage(background, 0, 0);

                    // Offset that centres a 187-pixel layout vertically; screen height 207 gives
                    // 10.
                    int midY = screenHeight - 187 >> 1;

                    mainPanel.drawAnchoredAt(g, GameCanvas.screenWidth >> 1, 156);

                    // Two pickers, one above the other: home team and away team
                    leftPanel.drawCenteredAt(g, screenWidth >> 1, 24);
                    rightPanel.drawCenteredAt(g, screenWidth >> 1, 101);

                    // centerOff centres the 7-pixel pips on a text line: line height 14 gives 4,
                    // so pips span 4 to 10 around the middle at 7.
                    int lineH = lineHeight + 1;
                    int centerOff = (lineHeight >> 1) - 3;

                    for (int half = 0; half < 2; half++) {
                        // Box tops follow the picker positions, 10 pixels lower, with text
                        // starting 2 pixels further down.
                        int y0 = 0 + (half == 0 ? 24 : 101);

                        y0 += 10;
                        sidebarRect.set(13, y0, 150, 42);
                        g.fillFramed(sidebarRect, -7829368, -14145496);

                        y0 += 2;

                        int labelKey = 334;

                        for (int row = 0; row < 3; row++) {
                            switch (row) {
                                case 1:
                                    labelKey = 335;
                                    break;
                                case 2:
                                    labelKey = 44;
                                    break;
                            }

                            font.drawText(GameCanvas.getText(labelKey), 28, y0);
                            // Each side uses its entries 0 to 2 of ratingBars (base half * 10).
                            drawRatingBar(g, 55, y0 + centerOff, ratingBars[half * 10 + row]);
                            y0 += lineH;
                        }
                    }

                    // Logos are centred on x 141, next to the two rating boxes.
                    g.drawImage(homeLogo, 141 - (homeLogo.getWidth() >> 1), midY + 45 - (homeLogo.getHeight() >> 1));
                    g.drawImage(awayLogo, 141 - (homeLogo.getWidth() >> 1), midY + 133 - (homeLogo.getHeight() >> 1));

                    ResourceManager.releaseRect(sidebarRect);
                    break;
                }
                mainPanel.drawCentered(g);
                break;

            case 8:
                if (background != null) {
                    g.drawImage(background, 0, 0);
                }

                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    mainPanel.drawCentered(g);
                } else {
                    mainPanel.draw(g);
                }

                if (subState == 11) {
                    dialog.draw(g);
                }
                break;

            case 9:
                // Result panel for substate 38, comparison table for 39; the end menu of 41 shows
                // only the title.
                mainPanel.drawTitle(g);

                if (subState == 38) {
                    drawResultPanel(g);
                    break;
                }
                if (subState == 39) {
                    leftPanel.drawAt(g, screenWidth - leftPanel.getWidth() >> 1, 30);
                }
                break;

            case 10: {
                if (background != null) {
                    g.drawImage(background, 0, 0);
                }

                // Only the listed substates draw the full main panel; the rest draw just its
                // title.
                if (subState != 21 && subState != 23 && subState != 25 && subState != 30 && subState != 13) {
                    mainPanel.drawTitle(g);
                } else {
                    mainPanel.draw(g);
                }

                // Setup substates 29 and 12 skip this block and fall to the setup drawing at the
                // end of the case.
                if (subState != 29 && subState != 12) {
                    if (subState == 26) {
                        leftPanel.drawAt(g, 17, 30);
                        rightPanel.drawAt(g, 100, 30);
                        break;
                    }

                    if (subState == 27) {
                        // Arrow frames 4 and 5 mark that 4 and 5 switch the compared team.
                        leftPanel.drawAt(g, screenWidth - leftPanel.getWidth() >> 1, 30);

                        menuTiles.startFrame(4, 0);

                        int arrowY = mainPanel.originY;

                        menuTiles.update(ResourceManager.getAnimTime());

                        int leftX = menuTiles.getWidth() << 1;

                        menuTiles.draw(g, leftX, arrowY);

                        menuTiles.startFrame(5, 0);
                        menuTiles.update(ResourceManager.getAnimTime());

                        int rightX = GameCanvas.screenWidth - menuTiles.getWidth() * 3;

                        menuTiles.draw(g, rightX, arrowY);
                        break;
                    }

                    if (subState == 24) {
                        drawResultPanel(g);
                        break;
                    }

                    if (subState == 28) {
                        leftPanel.drawAt(g, screenWidth - leftPanel.getWidth() >> 1, 75);

                        menuTiles.startFrame(4, 0);

                        int arrowY = mainPanel.originY;

                        // The left arrow hides on the first standings view and the right arrow on
                        // division 5, the two limits of the key walk.
                        if (standingsDivision > -1 || standingsConference == 1) {
                            menuTiles.update(ResourceManager.getAnimTime());

                            int leftX = mainPanel.originX - (leftPanel.getWidth() >> 1) - (menuTiles.getWidth() << 1);

                            menuTiles.draw(g, leftX, arrowY);
                        }

                        if (standingsDivision < 5) {
                            menuTiles.startFrame(5, 0);
                            menuTiles.update(ResourceManager.getAnimTime());

                            int rightX = mainPanel.originX + (leftPanel.getWidth() >> 1) + (menuTiles.getWidth() >> 1);

                            menuTiles.draw(g, rightX, arrowY);
                        }
                        break;
                    }

                    if (subState == 15) {
                        // Knockout bracket view
                        g.fillRect(null, -5987164);

                        // Pooled rect reused for every cell and given back after the loop.
                        Rect cellRect = ResourceManager.obtainRect();

                        // Round title 336 plus the column, centred on the screen.
                        int titleX = (screenWidth >> 1) - (smallFont.measureText(GameCanvas.getText(336 + bracketColumn)) >> 1);

                        smallFont.drawText(GameCanvas.getText(336 + bracketColumn), titleX, 40);

                        int yLast = 0;
                        int yArr = -1;
                        short cellRows = bracketRowCount;

                        // Cells stack from y 65; each row adds a line height, half a logo height
                        // and 5 pixels. With line height 12 and 20-pixel logos, row 2 sits at 65 +
                        // 24 + 20 + 10 = 119.
                        for (int row = 0; row < cellRows; row++) {
                            int yCell;
                            if (bracketLogos[row] != null) {
                                yCell = 65 + row * lineHeight + row * (bracketLogos[row].getHeight() >> 1) + row * 5;
                            } else {
                                yCell = 65 + row * lineHeight + row * lineHeight + row * 5;
                            }

                            cellRect.set(18, yCell, 140, lineHeight + 2);
                            g.fillRect(cellRect, -16777216);

                            // Outside the centre column, every second row draws a connector at the
                            // midpoint between the previous cell and this one, running toward the
                            // right edge for columns below 3 and toward the left edge otherwise.
                            if (bracketColumn != 3) {
                                // Midpoint between the previous cell bottom and this cell top:
                                // bottom 90 and top 110 give 100.
                                int midY = yCell - (yCell - yLast >> 1);

                                if ((row + 1) % 2 == 0) {
                                    g.drawLine(bracketColumn < 3 ? screenWidth - 20 : 20, midY,
                                            bracketColumn < 3 ? screenWidth - (cellRows == 4 ? 10 : 0) : cellRows == 4 ? 10 : 0, midY, -1);

                                    // With four rows, a vertical line joins each pair's connector
                                    // to mid-screen; the first pair stores its y in yArr and the
                                    // second pair draws the join.
                                    if (cellRows == 4) {
                                        g.drawLine(bracketColumn < 3 ? screenWidth - 10 : 10, midY, bracketColumn < 3 ? screenWidth - 10 : 10, screenHeight >> 1, -1);

                                        if (yArr != -1) {
                                            // This reduces to half the gap between the two pair
                                            // midpoints: yArr 80 and midY 140 give 30, so the join
                                            // is at y 110.
                                            int offsetY = screenHeight - yArr + (midY - screenHeight) >> 1;

                                            g.drawLine(bracketColumn < 3 ? screenWidth - 10 : 10, yArr + offsetY, bracketColumn < 3 ? screenWidth : 0, yArr + offsetY, -1);

                                            // Edge columns add an arrow at the join hinting at the
                                            // other half: frame 2 above it when the second half
                                            // shows, frame 3 below it otherwise.
                                            if (bracketColumn == 0 || bracketColumn == 6) {
                                                menuTiles.startFrame(2, 0);
                                                menuTiles.update(ResourceManager.getAnimTime());

                                                int arrowX;

                                                if (bracketColumn == 0) {
                                                    arrowX = screenWidth - (5 + (menuTiles.getWidth() >> 1));
                                                } else {
                                                    arrowX = 5 - (menuTiles.getWidth() >> 1);
                                                }

                                                if (bracketHalf > 0) {
                                                    menuTiles.draw(g, arrowX, yArr + (offsetY - (menuTiles.getHeight() + (menuTiles.getHeight() >> 1))));
                                                } else {
                                                    menuTiles.startFrame(3, 0);
                                                    menuTiles.update(ResourceManager.getAnimTime());
                                                    menuTiles.draw(g, arrowX, yArr + (offsetY + (menuTiles.getHeight() >> 1)));
                                                }
                                            }

                                            yArr = -1;
                                        } else {
                                            yArr = midY;
                                        }
                                    }

                                    if (bracketColumn != 0 && bracketColumn != 6) {
                                        g.drawLine(bracketColumn < 3 ? 0 : screenWidth - 20, midY, bracketColumn < 3 ? 20 : screenWidth, midY, -1);
                                    }
                                }
                            } else if (row == 0) {
                                g.drawLine(17, cellRect.y + (lineHeight + 2 >> 1), 0, cellRect.y + (lineHeight + 2 >> 1), -1);
                            } else {
                                g.drawLine(158, cellRect.y + (lineHeight + 2 >> 1), screenWidth, cellRect.y + (lineHeight + 2 >> 1), -1);
                            }

                            menuTiles.startFrame(4, 0);

                            int hintY = GameCanvas.screenHeight - (menuTiles.getHeight() << 1);

                            // Bottom hints: the left arrow is hidden in column 0 and the right
                            // arrow in column 6, the limits of keys 4 and 5.
                            if (bracketColumn != 0) {
                                menuTiles.update(ResourceManager.getAnimTime());

                                int hintXLeft = (GameCanvas.screenWidth >> 1) - (menuTiles.getWidth() << 1);

                                menuTiles.draw(g, hintXLeft, hintY);
                            }

                            if (bracketColumn < 6) {
                                menuTiles.startFrame(5, 0);
                                menuTiles.update(ResourceManager.getAnimTime());

                                int hintXRight = (GameCanvas.screenWidth >> 1) + menuTiles.getWidth();

                                menuTiles.draw(g, hintXRight, hintY);
                            }

                            // Kept for the next row's midpoint calculation.
                            yLast = cellRect.y + cellRect.height;

                            // Only rows with a logo draw the seed, name and logo; a slot without a
                            // team shows just its black cell.
                            if (bracketLogos[row] != null) {
                                font.drawText(bracketSeedTexts[row], 23, yCell + 1);
                                font.drawText(bracketNameTexts[row], 35 + bracketLogos[row].getWidth() + 5, yCell + 1);

                                g.drawImage(bracketLogos[row], 35, yCell - ((bracketLogos[row].getHeight() >> 1) - (lineHeight >> 1)));
                            }
                        }

                        ResourceManager.releaseRect(cellRect);
                        mainPanel.drawCentered(g);
                    }
                    break;
                }

                // Setup screen for season or cup: the team picker, a 110-pixel box with eight
                // rating rows, and the options list below the box.
                Rect boxRect = ResourceManager.obtainRect();
                int centerY = screenHeight - 187 >> 1;

                leftPanel.drawCenteredAt(g, screenWidth >> 1, centerY + 24);

                int lineH = lineHeight;
                int centerOff = (lineHeight >> 1) - 3;
                int boxY = centerY + 24;

                boxY += 10;

                boxRect.set(13, boxY, 150, 110);
                g.fillFramed(boxRect, -7829368, -14145496);

                rightPanel.drawCenteredAt(g, screenWidth >> 1, boxRect.y + boxRect.height + lineHeight);

                boxY += 4;

                // First row uses text 44 with ratingBars[2]; the loop adds texts 37 to 43 with
                // entries 3 to 9.
                font.drawText(GameCanvas.getText(44), 28, boxY);
                drawRatingBar(g, 60, boxY + centerOff, ratingBars[2]);

                int rowY = boxY + lineH;

                for (int idx = 0; idx < 7; idx++) {
                    font.drawText(GameCanvas.getText(idx + 37), 28, rowY);
                    drawRatingBar(g, 60, rowY + centerOff, ratingBars[idx + 3]);
                    rowY += lineH;
                }

                ResourceManager.releaseRect(boxRect);
                g.drawImage(homeLogo, 141 - (homeLogo.getWidth() >> 1), 95);
                break;
            }

            case 11:
                mainPanel.drawTitle(g);

                // The comparison table sits in a box 20 pixels wider than the list and two font
                // lines taller than its content; the height term is -1 if the layout is not valid.
                if (subState == 33) {
                    int cx = GameCanvas.screenWidth - leftPanel.getWidth() >> 1;

                    drawBox(g, cx - 10, 30, leftPanel.getWidth() + 20, (leftPanel.layoutValid ? leftPanel.contentHeight : -1) + (font.getLineHeight() << 1));
                    leftPanel.drawAt(g, cx, 30);
                    break;
                }

                leftPanel.drawAt(g, 17, 30);
                rightPanel.drawAt(g, 100, 30);
                break;

            case 12:
            case 13:
            case 14: {
                // While popup 14 is open the ticker screen is not drawn at all.
                if (inPopup && lastPopupId == 14) {
                    break;
                }

                g.fillRect(null, -8355712);

                // Most recent results, newest at the bottom
                TextLayer textLayer = font;
                // Entries are drawn upward from just above the 15-pixel soft key bar, newest
                // first, at most four.
                int y = screenHeight - 15 - 2;
                int idx = historyCount - 1;
                int limit = Math.min(historyCount, 4);

                for (int i = 0; i < limit; i++) {
                    // Slot offset is (idx % 4) * 4; with 6 results the loop reads slots 1, 0, 3
                    // and 2, i.e. offsets 4, 0, 12 and 8.
                    int offset = idx % 4 << 2;

                    // A failure while loading or drawing one entry skips the rest of it; the loop
                    // still moves up 2 pixels and goes on.
                    try {
                        Image homeImage = ResourceManager.loadImage(ResourceManager.getTeamImageId(historyData[offset]), true);
                        // Spans from the left logo's left edge to the right logo's right edge:
                        // width 176 and logo 30 give x 29 and width 118, ending at 147.
                        int boxW = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - (homeImage.getWidth() >> 1)
                                - ((GameCanvas.screenWidth >> 2) - (homeImage.getWidth() >> 1)) + homeImage.getWidth();

                        drawBox(g, (GameCanvas.screenWidth >> 2) - (homeImage.getWidth() >> 1), y - (textLayer.getLineHeight() + homeImage.getHeight()), boxW,
                                homeImage.getHeight() + textLayer.getLineHeight());

                        homeScoreText.setLength(0);
                        homeScoreText.append(Integer.toString(historyData[offset + 2]));

                        // Scores sit on one line under the logos, centred on the quarter and
                        // three-quarter points of the screen.
                        y -= lineHeight;

                        int textX = (screenWidth >> 2) - (textLayer.measureText(homeScoreText) >> 1);

                        textLayer.drawText(homeScoreText, textX, y);

                        homeScoreText.setLength(0);
                        homeScoreText.append(Integer.toString(historyData[offset + 3]));
                        textX = screenWidth - (screenWidth >> 2) - (textLayer.measureText(homeScoreText) >> 1);
                        textLayer.drawText(homeScoreText, textX, y);

                        y -= homeImage.getHeight();
                        g.drawImage(homeImage, (screenWidth >> 2) - (homeImage.getWidth() >> 1), y);

                        Image awayImage = ResourceManager.loadImage(ResourceManager.getTeamImageId(historyData[offset + 1]), true);
                        g.drawImage(awayImage, screenWidth - (screenWidth >> 2) - (awayImage.getWidth() >> 1), y);
                    } catch (Exception ignored) {
                    }

                    y -= 2;
                    idx--;
                }
                break;
            }

            case 15: // Language selection
                // On first run the language list is centred over a plain fill; later it uses the
                // menu background and normal placement.
                if (!firstRun && background != null) {
                    g.drawImage(background, 0, 0);
                } else {
                    g.fillRect(null, -7829368);
                }
                if (!firstRun) {
                    mainPanel.draw(g);
                    break;
                }
                mainPanel.drawCenteredAt(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                break;
        }

        // The calendar is drawn over any state's content.
        if (calendar != null && calendar.isVisible()) {
            calendar.draw(g, true);
        }

        // Soft key labels
        Rect softKeyRect = ResourceManager.obtainRectAt(0, screenHeight - 15 + 1, 50, 15);

        // Labels are centred in 50-pixel boxes 5 pixels in from each corner: a 30-pixel label
        // starts 10 pixels into its box.
        if (leftSoftTextId != -1) {
            softKeyRect.x = 5;
            g.fillFramed(softKeyRect, 1076210, -16777216);
            smallFont.drawText(leftSoftLabel, softKeyRect.x + (50 - leftLabelWidth >> 1), screenHeight - smallFont.getLineHeight());
        }

        if (rightSoftTextId != -1) {
            softKeyRect.x = screenWidth - 5 - 50;
            g.fillFramed(softKeyRect, 1076210, -16777216);
            smallFont.drawText(rightSoftLabel, softKeyRect.x + (50 - rightLabelWidth >> 1), screenHeight - smallFont.getLineHeight());
        }

        ResourceManager.releaseRect(softKeyRect);

        // Draw popup on top of everything
        if (inPopup) {
            // Centred on every frame, since openPopup only sets the size.
            popupRect.x = screenWidth - popupRect.width >> 1;
            popupRect.y = screenHeight - popupRect.height >> 1;

            drawFrame(g, popupRect);

            g.translate(1, 1);
            g.translate(-1, -1);
            popupRect.offsetFrom(popupRect, 1, 1);
            popupRect.offsetFrom(popupRect, -1, -1);

            // Popup content is drawn in coordinates offset 4 pixels inside the frame; the
            // translate is undone at the end.
            int originX = popupRect.x + 4;
            int originY = popupRect.y + 4;

            g.translate(originX, originY);

            if (popupMessage != null) {
                popupMessage.draw(g);
            }

            if (popupDetail != null) {
                popupDetail.draw(g);
            }

            // Selection marker
            menuTiles.startFrame(5, 0);

            // Each option is centred across the popup width, with the marker frame drawn 3 pixels
            // left of the selected one.
            if (optionCount > 0) {
                int tw = popupRect.width - font.measureText(optionText0) >> 1;

                font.drawText(optionText0, tw, optionsY);

                if (selectedOption == 0) {
                    menuTiles.draw(g, tw - menuTiles.getWidth() - 3, optionsY + (menuTiles.getHeight() >> 1));
                }
            }

            if (optionCount > 1) {
                int tw = popupRect.width - font.measureText(optionText1) >> 1;
                int ty = optionsY + lineHeight + 1;

                font.drawText(optionText1, tw, ty);

                if (selectedOption == 1) {
                    menuTiles.draw(g, tw - menuTiles.getWidth() - 3, ty + (menuTiles.getHeight() >> 1));
                }
            }

            if (optionCount > 2) {
                int tw = popupRect.width - font.measureText(optionText2) >> 1;
                int ty = optionsY + (lineHeight << 1) + 1;

                font.drawText(optionText2, tw, ty);

                if (selectedOption == 2) {
                    menuTiles.draw(g, tw - menuTiles.getWidth() - 3, ty + (menuTiles.getHeight() >> 1));
                }
            }

            g.translate(-originX, -originY);
        }
    }

    /**
     * Draws a framed box from a pooled rect and returns the rect to the pool.
     */
    private static void drawBox(ClipPainter g, int x, int y, int w, int h) {
        Rect r = ResourceManager.obtainRectAt(x, y, w, h);

        g.fillFramed(r, -12040120, -16777216);
        ResourceManager.releaseRect(r);
    }

    public static void drawFrame(ClipPainter g, Rect frame) {
        g.fillFramed(frame, -12040120, -16777216);
    }

    // ---- Action handler ----
    public static void handleCommand(int commandType, int itemId, int optionValue) {
        // commandType 0 carries an item or popup action id, 1 a few confirm ids, and 4 an option
        // id together with its new value in optionValue.
        switch (commandType) {
            case 0:
                switch (itemId) {
                    // A saved friendly opens popup 6 to choose between continuing and a new match;
                    // otherwise the setup screen opens.
                    case 1:
                        if (SeasonData.hasSavedMatch(0)) {
                            showPopup(6);
                            break;
                        }
                        setState(6);
                        break;
                    // Season and cup: existing progress shows the continue or new menu (30 or 13),
                    // otherwise the setup screen (29 or 12).
                    case 2:
                        setState(10);
                        if (SeasonData.hasProgress(1)) {
                            setSubState(30);
                            break;
                        }
                        setSubState(29);
                        break;
                    case 3:
                        setState(10);
                        if (SeasonData.hasProgress(2)) {
                            setSubState(13);
                            break;
                        }
                        setSubState(12);
                        break;
                    // 4 runs the page view, 5 and 6 open the settings and help families, 7 shows
                    // about, 8 asks to quit, and 9 leaves about and drops its dialog.
                    case 4:
                        setSubState(1);
                        break;
                    case 5:
                        setState(7);
                        break;
                    case 6:
                        setState(8);
                        break;
                    case 7:
                        setSubState(4);
                        break;
                    case 8:
                        showPopup(1);
                        break;
                    case 9:
                        dialog = null;
                        setState(2);
                        mainPanel.selectById(7);
                        break;
                    case 200:
                        setSubState(9);
                        break;
                    case 201:
                        setSubState(10);
                        break;
                    case 203:
                        setState(15);
                        break;
                    case 204:
                        // Settings are saved on leaving; in a match session this goes back to the
                        // pause menu with item 505 selected, otherwise to the main menu on item 5.
                        GameCanvas.saveSettings();
                        if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                            setState(3);
                            mainPanel.selectById(505);
                            break;
                        }
                        setSubState(0);
                        mainPanel.selectById(5);
                        break;
                    case 300:
                        dialog = null;
                        // Leaving help returns to the pause menu in a session (flagging
                        // exitRequested) or to the main menu on item 6.
                        if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                            setState(3);
                            mainPanel.selectById(506);
                            exitRequested = true;
                            break;
                        }
                        setState(2);
                        mainPanel.selectById(6);
                        break;
                    case 301:
                    case 302:
                    case 303:
                    case 304:
                        // Topic ids 301 to 304 are stored and shown as a help page.
                        helpTopicId = itemId;
                        setSubState(11);
                        break;
                    case 500:
                        // Resuming clears the info deadline, unpauses and closes the menus.
                        BattleScreen.infoDeadline = 0;
                        BattleScreen.setPaused(false);
                        setMenuOpen(false);
                        break;
                    case 502:
                        setState(4);
                        break;
                    case 503: {
                        Squad team = BattleScreen.getUserTeam();

                        // The timeout is used once: the item is disabled and the selection is
                        // moved with action 2.
                        SeasonData.callTimeout(team.side);
                        mainPanel.setItemState(2, 503, 3, false);
                        mainPanel.handleAction(2);
                        break;
                    }
                    case 504:
                        setState(11);
                        break;
                    case 505:
                        setState(7);
                        break;
                    case 506:
                        setState(8);
                        break;
                    case 507:
                        showPopup(3);
                        break;
                    case 700:
                        // Leaving the lineup frees its text buffers, which state 4 creates again
                        // on the next entry.
                        for (int i = 0; i < 4; i++) {
                            lineupHeaderTexts[i] = null;
                        }
                        for (int i = 0; i < 20; i++) {
                            starterTexts[i] = null;
                        }
                        for (int i = 0; i < 44; i++) {
                            benchTexts[i] = null;
                        }
                        lineupHeaderTexts = null;
                        starterTexts = null;
                        benchTexts = null;
                        setState(3);
                        mainPanel.selectById(502);
                        exitRequested = true;
                        break;
                    case 800:
                        setState(2);
                        mainPanel.selectById(1);
                        break;
                    case 900:
                        setSubState(2);
                        mainPanel.selectById(200);
                        if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                            exitRequested = true;
                        }
                        break;
                    case 1000:
                        setSubState(2);
                        mainPanel.selectById(201);
                        if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                            exitRequested = true;
                        }
                        break;
                    case 1100: {
                        // Returns to the help list with the topic just read selected.
                        int page = helpTopicId - 301;

                        setState(8);
                        mainPanel.select(page);
                        if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                            exitRequested = true;
                        }
                        break;
                    }
                    case 1200:
                        setState(2);
                        mainPanel.selectById(3);
                        break;
                    case 1201:
                        // Creates a cup from right panel options 2 (format) and 1 (length).
                        createSeason(rightPanel.getOptionValue(2), rightPanel.getOptionValue(1), true);
                        setSubState(21);
                        break;
                    case 1300:
                        setState(2);
                        mainPanel.selectById(3);
                        break;
                    case 1301:
                        // Continues a cup in play mode 2; schedule read errors are ignored and the
                        // season menu opens anyway.
                        GameCanvas.setPlayMode(2);
                        SeasonData.loadSeason();
                        try {
                            SeasonData.loadSchedule();
                        } catch (IOException ignored) {
                        }
                        setSubState(21);
                        break;
                    case 1302:
                        showPopup(7);
                        break;
                    case 1500:
                        // Leaving the bracket frees its per-row arrays and resets the position to
                        // column 0, half 0.
                        bracketSeedTexts = null;
                        bracketNameTexts = null;
                        bracketLogos = null;
                        bracketHalf = 0;
                        bracketColumn = 0;
                        setSubState(21);
                        mainPanel.select(2);
                        break;
                    case 1600:
                    case 1950:
                    case 2100:
                        // Leaving a calendar-related screen drops the grid so it no longer takes
                        // keys or draws.
                        calendar = null;
                        setSubState(21);
                        break;
                    case 1601:
                        setSubState(17);
                        break;
                    case 1602:
                        setSubState(18);
                        break;
                    case 1603:
                        setSubState(19);
                        break;
                    // Leaving any of the three sub-pages returns to list 16.
                    case 1700:
                    case 1800:
                    case 1900:
                        setSubState(16);
                        break;
                    case 2000:
                    case 2007:
                        setState(2);
                        mainPanel.selectById(2);
                        break;
                    case 2001:
                        setSubState(22);
                        break;
                    case 2002:
                        setSubState(25);
                        break;
                    case 2003:
                        standingsConference = 0;
                        standingsDivision = -1;
                        setSubState(28);
                        break;
                    case 2004:
                        setSubState(20);
                        break;
                    case 2005:
                        // Starts the playoffs from the last stage and runs the ticker of state 14.
                        SeasonData.startPlayoffs(SeasonData.getLastPlayoffStage());
                        setState(14);
                        break;
                    case 2006:
                        setSubState(15);
                        break;
                    case 2008:
                        // A saved season match is continued directly.
                        setMenuOpen(false);
                        GameCanvas.continueMatch();
                        break;
                    case 2200:
                        setSubState(22);
                        break;
                    case 2201:
                        // offered instead of Continue: the saved match is another game, which the ticker decides
                        ResourceManager.deleteRecord(SeasonData.getFileName(GameCanvas.getPlayMode()));
                        // If the current match can be played, the ticker of state 12 runs the
                        // day's other games first; otherwise the match starts at once.
                        if (SeasonData.isPlayable(SeasonData.getCurrentMatch())) {
                            setState(12);
                            break;
                        }
                        requestStart();
                        break;
                    case 2202:
                        // the day's game is decided here: a match quit midway is not continued after it
                        ResourceManager.deleteRecord(SeasonData.getFileName(GameCanvas.getPlayMode()));
                        // State 13 runs the day's games through the ticker and simulates the
                        // user's game as well.
                        setState(13);
                        break;
                    case 2203:
                        setMenuOpen(false);
                        GameCanvas.continueMatch();
                        break;
                    case 2300:
                        homeLogo = null;
                        awayLogo = null;
                        // With no user games left but other games remaining, state 14 plays them
                        // out; otherwise the season result path runs.
                        if (SeasonData.getNextUserGame(SeasonData.getCurrentMatch()) < 0 && SeasonData.getNextMatch(SeasonData.getCurrentMatch()) >= 0) {
                            setState(14);
                            break;
                        }
                        showSeasonResult();
                        break;
                    case 2400:
                        // Back to the season menu with the stats entry selected; the optional
                        // playoff item at the top shifts it from row 1 to row 2.
                        setSubState(21);
                        if (SeasonData.isRegularSeasonOver() && !SeasonData.isPlayoffPhase()) {
                            mainPanel.select(2);
                            break;
                        }
                        mainPanel.select(1);
                        break;
                    case 2401:
                        // Buffers must exist before setSubState(26) fills them; the view starts on
                        // the user's team.
                        createPlayerStatTexts();
                        statsTeam = SeasonData.getUserTeam();
                        setSubState(26);
                        break;
                    case 2402:
                        // The comparison starts against team 0; if that is the user's team, the
                        // first key press skips it.
                        createComparisonTexts();
                        statsTeam = 0;
                        setSubState(27);
                        break;
                    case 2500:
                        // Leaving a table frees its buffers and returns to stats menu 25.
                        releasePlayerStatTexts();
                        setSubState(25);
                        break;
                    case 2600:
                        releaseComparisonTexts();
                        setSubState(25);
                        mainPanel.select(1);
                        break;
                    case 2700:
                        for (int i = 0; i < 4; i++) {
                            standingsHeaderTexts[i] = null;
                        }
                        for (int i = 0; i < 20; i++) {
                            standingsTexts[i] = null;
                        }
                        standingsHeaderTexts = null;
                        standingsTexts = null;
                        setSubState(21);
                        if (SeasonData.isRegularSeasonOver() && !SeasonData.isPlayoffPhase()) {
                            mainPanel.select(3);
                            break;
                        }
                        mainPanel.select(2);
                        break;
                    case 2800:
                        setState(2);
                        mainPanel.selectById(2);
                        break;
                    case 2801:
                        createSeason(rightPanel.getOptionValue(2), rightPanel.getOptionValue(1), false);
                        setSubState(21);
                        break;
                    case 2900:
                        setState(2);
                        mainPanel.selectById(2);
                        break;
                    case 2901:
                        GameCanvas.setPlayMode(1);
                        SeasonData.loadSeason();
                        try {
                            SeasonData.loadSchedule();
                        } catch (IOException ignored) {
                        }
                        setSubState(21);
                        break;
                    case 2902:
                        showPopup(9);
                        break;
                    case 3000:
                        // A running game goes back to the pause menu on item 504; a finished game
                        // opens the end menu 41.
                        if (!SeasonData.isGameOver()) {
                            setState(3);
                            mainPanel.selectById(504);
                            break;
                        }
                        setSubState(41);
                        break;
                    case 3001: {
                        // Returns to stats menu 32 on the entry that opened the table: 33 to row
                        // 0, 34 to row 1, 35 to row 2.
                        int page = 0;

                        if (subState == 33) {
                            releaseComparisonTexts();
                        } else if (subState == 34 || subState == 35) {
                            page = subState - 33;
                            releasePlayerStatTexts();
                        }
                        setSubState(32);
                        mainPanel.select(page);
                        break;
                    }
                    case 3002:
                        createComparisonTexts();
                        setSubState(33);
                        break;
                    case 3003:
                        createPlayerStatTexts();
                        setSubState(34);
                        break;
                    case 3004:
                        createPlayerStatTexts();
                        setSubState(35);
                        break;
                    case 3400:
                        // Leaving the ticker saves and shows the season result flow.
                        SeasonData.saveState();
                        setState(10);
                        showSeasonResult();
                        break;
                    case 3600:
                        homeLogo = null;
                        awayLogo = null;
                        // After a period result, play resumes unless the period is 2 or the game
                        // is over; then the comparison of substate 39 is shown.
                        if (SeasonData.getPeriod() != 2 && !SeasonData.isGameOver()) {
                            BattleScreen.setPaused(false);
                            setMenuOpen(false);
                            break;
                        }
                        createComparisonTexts();
                        setSubState(39);
                        break;
                    case 3601:
                        // After the comparison, play resumes unless the game is over, in which
                        // case the end menu opens.
                        releaseComparisonTexts();
                        if (!SeasonData.isGameOver()) {
                            BattleScreen.setPaused(false);
                            setMenuOpen(false);
                            break;
                        }
                        setSubState(41);
                        break;
                    case 4100:
                        homeLogo = null;
                        awayLogo = null;
                        // Restarts the match with argument 0 and resumes it.
                        BattleScreen.restartMatch(0);
                        BattleScreen.setPaused(false);
                        setMenuOpen(false);
                        break;
                    case 4101:
                        setState(11);
                        break;
                    case 4102:
                        homeLogo = null;
                        awayLogo = null;
                        BattleScreen.requestExit(true, false);
                        clearPopup();
                        setMenuOpen(false);
                        break;
                    // Ids that intentionally do nothing when chosen.
                    case 4103:
                    case 66237:
                    case 66238:
                    case 66337:
                    case 66338:
                        break;
                    case 4400: {
                        // The focused row index is the language index; first run continues to the
                        // sound popup, later runs reshow the list on the chosen language.
                        int language = mainPanel.focusIndex;

                        GameCanvas.setLanguage(language);
                        if (!firstRun) {
                            setState(15);
                            mainPanel.select(language);
                        } else {
                            setState(0);
                        }
                        GameCanvas.saveSettings();
                        firstRun = false;
                        break;
                    }
                    case 4401:
                        setState(7);
                        break;
                    case 65536:
                        // Popup 0 choices store setting 6 as 1 or 0, which the splash end and
                        // option 901 use for music, then start the splash.
                        GameCanvas.setInitialized(true);
                        GameCanvas.setSetting(6, 1);
                        setState(1);
                        break;
                    case 65537:
                        GameCanvas.setInitialized(true);
                        GameCanvas.setSetting(6, 0);
                        setState(1);
                        break;
                    case 65636:
                        // First option of the quit popup 1.
                        gameHost.quit();
                        break;
                    // Single-option popups 2 and 5 resume play and close the popup.
                    case 65736:
                    case 66036:
                        BattleScreen.setPaused(false);
                        setMenuOpen(false);
                        dismissPopup(false);
                        break;
                    case 65836:
                        // First option of popup 3 keeps the match, then exits it.
                        GameCanvas.keepMatch();
                        BattleScreen.requestExit(true, false);
                        clearPopup();
                        setMenuOpen(false);
                        break;
                    case 65936:
                        homeLogo = null;
                        awayLogo = null;
                        launchMatch();
                        clearPopup();
                        break;
                    case 65937:
                    case 65938:
                        homeLogo = null;
                        awayLogo = null;
                        BattleScreen.requestExit(true, false);
                        clearPopup();
                        setMenuOpen(false);
                        break;
                    case 66136:
                        // First option of popup 6: drops the resume data, switches to play mode 0,
                        // frees menu resources and continues the match.
                        GameCanvas.clearResumeData();
                        GameCanvas.setPlayMode(0);
                        setMenuOpen(false);
                        dismissPopup(false);
                        releaseResources();
                        GameCanvas.continueMatch();
                        break;
                    case 66137:
                        setState(6);
                        break;
                    case 66138:
                        setState(2);
                        break;
                    case 66236:
                        // Popup 7's first option starts a new cup: team 12 at home by default,
                        // logos preloaded, setup substate 12.
                        userIsHome = true;
                        selectedHomeTeam = 12;
                        createSeason(rightPanel.getOptionValue(2), rightPanel.getOptionValue(1), true);
                        ResourceManager.preloadImages(SeasonData.getImageSet(2));
                        setSubState(12);
                        break;
                    case 66336:
                        // Popup 8 or 9 first option starts a new season the same way with image
                        // set 1 and setup substate 29.
                        userIsHome = true;
                        selectedHomeTeam = 12;
                        createSeason(rightPanel.getOptionValue(2), rightPanel.getOptionValue(1), false);
                        ResourceManager.preloadImages(SeasonData.getImageSet(1));
                        setSubState(29);
                        break;
                    case 66411:
                        SeasonData.isSeasonLoaded();
                        break;
                    case 66436:
                        BattleScreen.setPaused(false);
                        setMenuOpen(false);
                        break;
                    case 66536:
                        // Popup 14 options: the first two set tipsInMatch, the third sets setting
                        // 11 to 0; all three start the match.
                        tipsInMatch = true;
                        launchMatch();
                        break;
                    case 66537:
                        tipsInMatch = false;
                        launchMatch();
                        break;
                    case 66538:
                        if (itemId == 66538) {
                            GameCanvas.setSetting(11, 0);
                        }
                        launchMatch();
                        break;
                    case 66539:
                        // Cancelling popup 14 rebuilds setup substate 8, or leaves the ticker for
                        // the season screens in states 12 to 14.
                        if (subState == 8) {
                            setSubState(subState);
                            break;
                        }
                        if (currentState != 13 && currentState != 12 && currentState != 14) {
                            break;
                        }
                        setState(10);
                        break;
                }
                return;
            case 1:
                switch (itemId) {
                    case 1201:
                        createSeason(rightPanel.getOptionValue(2), rightPanel.getOptionValue(1), true);
                        setSubState(21);
                        return;
                    case 1951:
                        // Starts the playoffs at stage 4 plus the selected option value.
                        SeasonData.startPlayoffs(4 + mainPanel.getSelectedValue());
                        setSubState(21);
                        break;
                    case 2801:
                        createSeason(rightPanel.getOptionValue(2), rightPanel.getOptionValue(1), false);
                        setSubState(21);
                        return;
                }
                break;
            case 4:
                switch (itemId) {
                    case 901:
                        // Sound option: 0 stops and 1 starts the music.
                        GameCanvas.setSetting(6, optionValue);
                        if (optionValue == 0) {
                            GameCanvas.stopMusic();
                        } else if (optionValue == 1) {
                            GameCanvas.playMusic();
                        }
                        break;
                    case 1001:
                        GameCanvas.setSetting(1, optionValue);
                        break;
                    case 1002:
                        GameCanvas.setSetting(2, optionValue);
                        break;
                    case 1003:
                        GameCanvas.setSetting(11, optionValue);
                        break;
                    case 1004:
                        // Turning vibration on gives a 1000-unit vibration as feedback.
                        GameCanvas.setSetting(3, optionValue);
                        if (optionValue != 0) {
                            GameCanvas.vibrate(1000);
                        }
                        break;
                    case 1005:
                        GameCanvas.setSetting(4, optionValue);
                        break;
                    case 1006:
                        GameCanvas.setSetting(5, optionValue);
                        break;
                    case 4301:
                        // These two options write straight into the user team's offsets.
                        BattleScreen.getUserTeam().offsetZ = optionValue;
                        break;
                    case 4302:
                        BattleScreen.getUserTeam().offsetY = optionValue;
                        break;
                }
                return;
        }
    }

    // ---- Result panel with both teams and their scores ----
    private static void drawResultPanel(ClipPainter g) {
        // In a match session the texts are rebuilt only when a live score differs from the one
        // shown, not on every frame.
        if (GameCanvas.getSession() != null && (resultScores[0] != BattleScreen.getTeam(0).score || resultScores[1] != BattleScreen.getTeam(1).score)) {
            resultScores[0] = BattleScreen.getTeam(0).score;
            resultScores[1] = BattleScreen.getTeam(1).score;
            homeScoreText.setLength(0);
            awayScoreText.setLength(0);
            homeScoreText.appendInt(resultScores[0]);
            awayScoreText.appendInt(resultScores[1]);
        }

        Rect drawRect = ResourceManager.obtainRect();

        // Two framed rows at y 44 and 119, each with its logo 6 pixels inside and its score at x
        // 110.
        drawRect.set(20, 44, 130, 42);
        g.fillFramed(drawRect, -7829368, -14145496);

        drawRect.set(20, 119, 130, 42);
        g.fillFramed(drawRect, -7829368, -14145496);

        ResourceManager.releaseRect(drawRect);

        g.drawImage(homeLogo, 35, 50);
        g.drawImage(awayLogo, 35, 125);

        ResourceManager.drawNumber(g, numberFont, homeScoreText, 110, 54);
        ResourceManager.drawNumber(g, numberFont, awayScoreText, 110, 129);
    }

    private static void requestStart() {
        // With setting 11 on, popup 14 asks about tips first; its options then call launchMatch.
        if (GameCanvas.getSetting(11) != 0) {
            showPopup(14);
            return;
        }
        launchMatch();
    }

    // ---- Launch game ----
    private static void launchMatch() {
        // Only states 6, 10 and 12 set a length here; the value is multiplied by 60000 for
        // startMatch.
        int minutes = -1;

        if (currentState == 6) {
            // Map match length option to minutes
            switch (mainPanel.getOptionValue(1)) {
                // Friendly length option values 1 to 4 give 2, 3, 5 and 12 minutes, anything else
                // 1 minute; for example 3 gives 300000 ms.
                case 1:
                    minutes = 2;
                    break;
                case 2:
                    minutes = 3;
                    break;
                case 3:
                    minutes = 5;
                    break;
                case 4:
                    minutes = 12;
                    break;
                default:
                    minutes = 1;
                    break;
            }
        } else if (currentState == 10 || currentState == 12) {
            // Ids of 30 or more need all-star rosters; the user's side is worked out again by
            // comparing team value 1 with the home id minus 30.
            if (selectedAwayTeam >= 30 || selectedHomeTeam >= 30) {
                SeasonData.buildAllStarRosters();
                userIsHome = SeasonData.getTeamValue(SeasonData.getUserTeam(), 1) == selectedHomeTeam - 30;
            }
            minutes = SeasonData.getMatchMinutes();
        }

        historyData = null;

        // The tips choice counts only while setting 11 is on.
        boolean showTips = GameCanvas.getSetting(11) != 0 ? tipsInMatch : false;

        background = null;

        // Menu resources are freed before the match starts, and the ticker history and background
        // are dropped above.
        ResourceManager.freeResources();
        GameCanvas.startMatch(selectedHomeTeam, selectedAwayTeam, userIsHome ? 0 : 1, showTips, minutes * 60 * 1000);
        BattleScreen.setPaused(false);
        setMenuOpen(false);
    }

    public static void setMenuOpen(boolean open) {
        // Repeated calls with the same value do nothing; closing resets both state levels to -1.
        if (menuOpen == open) {
            return;
        }

        menuOpen = open;

        if (!open) {
            currentState = -1;
            subState = -1;
        }
    }

    public static boolean isActive() {
        return menuOpen || inPopup;
    }

    /**
     * Fills the text's two arguments with texts 343 and 344.
     */
    private static TextBuffer buildSeparatedText(TextBuffer raw) {
        TextBuffer[] args = new TextBuffer[2];

        args[0] = GameCanvas.getText(343);
        args[1] = GameCanvas.getText(344);

        return raw.withArgs(args);
    }

    public static void setState(int state) {
        // Records the old state, then runs the entry steps of the new one; most states end by
        // building their first substate.
        previousState = currentState;
        currentState = state;

        switch (state) {
            case 0:
                // State 0 only opens the sound popup.
                showPopup(0);
                return;
            case 1:
                // Starts the splash on image 514 with no soft keys.
                splashTimer = 2000;
                splashStep = 0;
                background = null;
                background = ResourceManager.loadImage(514, false);
                setSoftKeys(-1, -1);
                return;
            case 2:
                // The main menu resets play mode 0, ensures music, loads background 1797 if none
                // is held, and builds the page view on first use.
                GameCanvas.setPlayMode(0);
                if (!GameCanvas.isMusicPlaying()) {
                    GameCanvas.playMusic();
                }
                if (previousState == 1) {
                    background = null;
                }
                if (background == null) {
                    background = ResourceManager.loadImage(1797, false);
                }
                if (pageView == null) {
                    // The decoder is set up before the view is created; all five font slots get
                    // the same font data.
                    ImageDecoder.init(2);
                    pageView = new Backdrop(screenWidth, screenHeight);

                    byte[] data = ResourceManager.readChunkBytes(513);

                    pageView.setData(data);

                    Object[] fonts = new Object[5];

                    for (int i = 0; i < 5; i++) {
                        fonts[i] = font.getFontData();
                    }
                    pageView.setFonts(fonts);
                    pageView.setActive(true);
                }
                setSubState(0);
                return;
            case 3:
                setSubState(5);
                return;
            case 4:
                // Lineup buffers are created fresh on each entry and released by command 700.
                lineupHeaderTexts = new TextBuffer[4];
                starterTexts = new TextBuffer[20];
                benchTexts = new TextBuffer[44];
                for (int i = 0; i < 4; i++) {
                    lineupHeaderTexts[i] = new TextBuffer(8, '\0');
                }
                for (int i = 0; i < 20; i++) {
                    starterTexts[i] = new TextBuffer(10, '\0');
                }
                for (int i = 0; i < 44; i++) {
                    benchTexts[i] = new TextBuffer(10, '\0');
                }
                lineupHeaderTexts[0].appendText(GameCanvas.getText(48));
                lineupHeaderTexts[1].appendText(GameCanvas.getText(36));
                lineupHeaderTexts[2].appendText(GameCanvas.getText(47));
                lineupHeaderTexts[3].appendText(GameCanvas.getText(44));
                setSubState(7);
                return;
            case 5:
                showPopup(2);
                return;
            case 6:
                // A new friendly always starts on the home picker, with the user at home, team 12
                // against team 20.
                tabIndex = 0;
                userIsHome = true;
                selectedHomeTeam = 12;
                selectedAwayTeam = 20;
                setSubState(8);
                return;
            case 7:
                setSubState(2);
                // Opening settings or help during a session sets exitRequested.
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    exitRequested = true;
                    return;
                }
                break;
            case 8:
                helpTopicId = 301;
                setSubState(3);
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    exitRequested = true;
                    return;
                }
                break;
            case 9:
                setSubState(38);
                return;
            case 10:
                GameCanvas.playMusic();
                // State 10 loads the background only if none is held; play modes 1 and 2 also load
                // season data and open menu 21, while other modes keep the current substate.
                if (background == null) {
                    background = null;
                    background = ResourceManager.loadImage(1797, false);
                }
                if (GameCanvas.getPlayMode() != 1 && GameCanvas.getPlayMode() != 2) {
                    break;
                }
                SeasonData.loadSeason();
                try {
                    SeasonData.loadSchedule();
                } catch (IOException ignored) {
                }
                setSubState(21);
                return;
            case 11:
                setSubState(32);
                return;
            case 12:
            case 13:
            case 14:
                // Ticker start: empty four-slot history, cursor placed from the first match of the
                // current index, and team logos preloaded.
                historyData = new int[16];
                historyCount = 0;
                matchCursor = SeasonData.getFirstMatchOf(SeasonData.getCurrentIndex());
                matchCursor = SeasonData.getNextMatch(matchCursor - 1);
                ResourceManager.preloadImages(SeasonData.getImageSet(GameCanvas.getPlayMode()));
                setSubState(36);
                return;
            case 15:
                // The language list lives in substate 44.
                setSubState(44);
                break;
        }
    }

    public static void setSubState(int state) {
        // Every call clears all three panels and both logos and restores a default layout before
        // the substate's own content is added; the three layouts run last.
        int optionFlags = 0;

        previousSubState = subState;
        subState = state;

        // Height left below the 58-pixel menu top and above the 15-pixel soft key bar; screen
        // height 208 gives 135.
        int menuHeight = screenHeight - 58 - 15;

        mainPanel.clear();
        leftPanel.clear();
        rightPanel.clear();
        homeLogo = null;
        awayLogo = null;

        // Default panel layout
        mainPanel.framed = true;
        mainPanel.setArrowFrames(2, 3);
        mainPanel.setBackgroundFrames(0, 1);
        mainPanel.setMarkerFrames(-1, -1, -1);
        mainPanel.setItemAlign(0);
        mainPanel.setPosition(screenWidth >> 1, screenHeight >> 1);
        mainPanel.titleAlign = 1;
        mainPanel.titleOffset = 10;
        mainPanel.paged = false;

        leftPanel.setItemAlign(0);
        leftPanel.framed = false;
        leftPanel.setArrowFrames(2, 3);
        leftPanel.setMarkerFrames(-1, -1, -1);
        leftPanel.setPadding(2, 1, 1);
        leftPanel.paged = false;

        rightPanel.setItemAlign(0);
        rightPanel.framed = false;
        rightPanel.setArrowFrames(2, 3);
        rightPanel.setMarkerFrames(-1, -1, -1);
        rightPanel.setPadding(2, 1, 1);
        rightPanel.paged = false;

        mainPanel.setMinSize(0, 0);
        leftPanel.setMinSize(0, 0);
        rightPanel.setMinSize(0, 0);
        mainPanel.setWrapping(true, true);
        leftPanel.setWrapping(true, true);
        rightPanel.setWrapping(true, true);
        mainPanel.setPadding(2, 2, 5);
        mainPanel.setColors(-16777216, -12040120);

        int maxHeight = 187;

        // Main panel height is 187, capped at the screen height minus 20: a 200-pixel screen gives
        // 180.
        if (187 > screenHeight - 15 - 5) {
            maxHeight = screenHeight - 15 - 5;
        }
        mainPanel.setSize(166, maxHeight);
        // Default soft keys; substates that need other labels override them below.
        setSoftKeys(234, 235);

        switch (subState) {
            case 0: {
                // Main menu
                SeasonData.saveState();
                // Entering the main menu saves and unloads season data; state 10 loads it again
                // when a season screen is opened.
                SeasonData.releaseSchedule();
                SeasonData.unloadSeason();
                mainPanel.framed = false;
                mainPanel.caption = null;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.addItem(1, 145, 0);
                mainPanel.addItem(2, 146, 0);
                mainPanel.addItem(3, 147, 0);
                // The page view entry is added only when it has content, with flag bit 11 set.
                if (pageView != null && pageView.hasContent()) {
                    int flags = ResourceManager.setBit(0, 11, true);

                    mainPanel.addItem(4, 151, flags);
                }
                mainPanel.addItem(5, 149, 0);
                mainPanel.addItem(6, 150, 0);
                mainPanel.addItem(7, 280, 0);
                mainPanel.addItem(8, 152, 0);
                // Back from the main menu acts as item 8, the quit popup.
                mainPanel.backId = 8;
                setSoftKeys(236, 235);
                break;
            }
            case 1:
                mainPanel.framed = false;
                mainPanel.caption = null;
                pageView.start();
                break;
            case 2:
                // Settings list: framed with a title during a session, otherwise unframed at the
                // menu top; the language entry is shown only outside a session.
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    mainPanel.setTitle(137);
                } else {
                    mainPanel.framed = false;
                    mainPanel.setPosition(-1, 58);
                }
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 204;
                mainPanel.caption = null;
                mainPanel.addItem(200, 160, 0);
                mainPanel.addItem(201, 165, 0);
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    break;
                }
                mainPanel.addItem(203, 345, 0);
                break;
            case 3:
                if (GameCanvas.getSession() == null || !BattleScreen.isSessionActive()) {
                    mainPanel.framed = false;
                    mainPanel.setPosition(-1, 58);
                }
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 300;
                mainPanel.caption = null;
                mainPanel.addItem(301, 210, 0);
                mainPanel.addItem(302, 211, 0);
                mainPanel.addItem(303, 212, 0);
                mainPanel.addItem(304, 213, 0);
                break;
            case 4: {
                // About screen with version
                mainPanel.setPosition(5, 5);
                // About screen shows the version text in a scrollable dialog 151 by 147 pixels
                // wide and tall.
                mainPanel.backId = 9;
                mainPanel.setTitle(280);

                TextBuffer text = GameCanvas.getText(285).withArg(GameCanvas.midlet.getAppProperty("MIDlet-Version"));
                Rect bounds = ResourceManager.obtainRectAt(10, 25, 151, 147);

                dialog = null;
                dialog = new TextWrapper(font, text, bounds, menuTiles, 2, 3, 0, 0);
                ResourceManager.releaseRect(bounds);
                setSoftKeys(234, -1);
                break;
            }
            case 5: {
                // In-game pause menu
                Squad team = BattleScreen.getUserTeam();

                // Pause menu; the timeout item 503 is disabled when the selected unit's mode is
                // non-zero.
                mainPanel.setTitle(252);
                mainPanel.backId = 500;
                mainPanel.addItem(500, 134, 0);
                mainPanel.addItem(503, 136, 0);
                if (BattleScreen.getSelected().mode != 0) {
                    mainPanel.setItemState(2, 503, 3, false);
                }
                mainPanel.addItem(502, 135, 0);
                mainPanel.addItem(504, 156, 0);
                mainPanel.addItem(505, 137, 0);
                mainPanel.addItem(506, 138, 0);
                mainPanel.addItem(507, 154, 0);
                // Timeout stays enabled only with at least one left, none pending, and the ball
                // held by the user's side.
                if (team.timeoutsLeft >= 1 && !SeasonData.isTimeoutPending() && SeasonData.getBallOwner() != null) {
                    if (SeasonData.getBallOwner().side == team.side) {
                        break;
                    }
                }
                mainPanel.setItemState(2, 503, 3, false);
                break;
            }
            case 7: {
                // Squad listing: starters and bench
                Squad team = BattleScreen.getUserTeam();
                // Header rows carry flag bit 4; each player fills four texts: position label,
                // short name of up to 10 characters, jersey number and rating.
                int headerFlags = ResourceManager.setBit(0, 4, true);
                Squad squad = BattleScreen.getUserTeam();
                short[] lineup = SeasonData.getLineups()[squad.side];
                short[] bench = SeasonData.getBenches()[squad.side];
                int textIndex = 0;

                for (int i = 0; i < 20; i++) {
                    starterTexts[i].setLength(0);
                }
                for (int i = 0; i < 44; i++) {
                    benchTexts[i].setLength(0);
                }
                for (int i = 0; i < 5; i++) {
                    Tuning player = squad.findPlayer(lineup[i]);

                    starterTexts[textIndex].appendText(GameCanvas.getText(27 + player.position));
                    ResourceManager.copyText(player.shortName, starterTexts[textIndex + 1], 10, true);
                    starterTexts[textIndex + 2].append(Integer.toString(player.jerseyNumber));
                    starterTexts[textIndex + 3].append(Integer.toString(player.overallRating));
                    textIndex += 4;
                }

                int benchIndex = 0;

                // Bench player i always writes slot i * 4, and the eligibility filter below skips
                // rows without moving offsets, so texts stay aligned with bench indices.
                for (int i = 0; i < squad.playerCount - 5; i++) {
                    Tuning player = squad.findPlayer(bench[i]);

                    benchTexts[benchIndex].appendText(GameCanvas.getText(27 + player.position));
                    ResourceManager.copyText(player.shortName, benchTexts[benchIndex + 1], 10, true);
                    benchTexts[benchIndex + 2].append(Integer.toString(player.jerseyNumber));
                    benchTexts[benchIndex + 3].append(Integer.toString(player.overallRating));
                    benchIndex += 4;
                }

                mainPanel.backId = 700;
                mainPanel.setBounds(GameCanvas.screenWidth, GameCanvas.screenHeight);

                leftPanel.setTitle(95);
                leftPanel.highlightColor = -16167797;
                leftPanel.setMarkerFrames(5, -1, -1);
                leftPanel.setArrowFrames(2, 3);
                leftPanel.setBounds(170, 70);
                leftPanel.setColumns(4);
                leftPanel.addRow(lineupHeaderTexts, 1, 0, false, headerFlags);
                for (int i = 0; i < 5; i++) {
                    leftPanel.addRow(starterTexts, 1, i << 2, true, 0);
                }

                rightPanel.setTitle(96);
                rightPanel.highlightColor = -16167797;
                rightPanel.setMarkerFrames(5, -1, -1);
                rightPanel.setArrowFrames(2, 3);
                rightPanel.setBounds(170, 70);
                rightPanel.setColumns(4);
                rightPanel.addRow(lineupHeaderTexts, 1, 0, false, headerFlags);
                for (int i = 0; i < team.playerCount - 5; i++) {
                    if (SeasonData.isEligible(team.players[i + 5])) {
                        rightPanel.addRow(benchTexts, 1, i << 2, true, 0);
                    }
                }

                leftPanel.select(1);
                activePanelIndex = 1;
                break;
            }
            case 8: {
                // Friendly match setup: two team pickers and a length option
                setSideTeam(0, selectedHomeTeam);
                // Both sides are reloaded because the reset above cleared the logos.
                setSideTeam(1, selectedAwayTeam);
                mainPanel.setMinSize(166, 0);
                mainPanel.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                mainPanel.setItemAlign(2);
                mainPanel.backId = 800;
                mainPanel.setBackgroundFrames(-1, -1);
                mainPanel.setMarkerFrames(4, -1, 5);
                mainPanel.setArrowFrames(-1, -1);

                for (int side = 0; side < 2; side++) {
                    // Picker option rows get bit 7 off and bit 10 on; the item after each picker
                    // flips both bits.
                    int flags = ResourceManager.setBit(ResourceManager.setBit(optionFlags, 7, false), 10, true);
                    MenuList panel = side == 0 ? leftPanel : rightPanel;

                    panel.setOptionColors(-7829368, -16167797);
                    panel.setSize(150, 42);
                    panel.setMinSize(150, 42);
                    panel.setTitle(side == 0 ? 34 : 35);
                    panel.highlightColor = -1;
                    panel.setMarkerFrames(4, -1, 5);
                    panel.setArrowFrames(-1, -1);
                    // The user's side gets label text 8 and the other side text 9.
                    panel.addOption(4, side == 0 ? 801 : 802, userIsHome && side == 0 || !userIsHome && side == 1 ? 8 : 9, 9000, 30,
                            side == 0 ? selectedHomeTeam : selectedAwayTeam, flags);
                    optionFlags = ResourceManager.setBit(ResourceManager.setBit(flags, 7, true), 10, false);
                    panel.addItem(side == 0 ? 801 : 802, 10, optionFlags);
                }

                int buttonFlags = ResourceManager.setBit(ResourceManager.setBit(0, 7, true), 3, false);

                mainPanel.addItem(803, 10, buttonFlags);

                int lengthFlags = ResourceManager.setBit(ResourceManager.setBit(0, 7, false), 10, true);

                mainPanel.setOptionColors(-7829368, -16167797);
                mainPanel.setOptionArrows(4, 5);
                mainPanel.addOption(4, 803, 293, 298, 5, 2, lengthFlags);

                // tabIndex decides which list has row 0 selected; the others are put on another
                // row.
                if (tabIndex == 0) {
                    leftPanel.select(0);
                } else {
                    leftPanel.select(1);
                }
                if (tabIndex == 1) {
                    rightPanel.select(0);
                } else {
                    rightPanel.select(1);
                }
                if (tabIndex == 2) {
                    mainPanel.select(1);
                    break;
                }
                mainPanel.select(5);
                break;
            }
            case 9: {
                // Sound screen: one two-value option bound to setting 6.
                int flags = ResourceManager.setBit(0, 5, true);

                mainPanel.setPosition(screenWidth >> 1, screenHeight - 15 >> 1);
                mainPanel.backId = 900;
                mainPanel.setTitle(160);
                mainPanel.setMarkerFrames(4, -1, 5);
                mainPanel.setOptionArrows(-1, -1);
                mainPanel.setBackgroundFrames(-1, -1);
                mainPanel.addOption(4, 901, 161, 208, 2, GameCanvas.getSetting(6), flags);
                setSoftKeys(234, -1);
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    exitRequested = true;
                }
                break;
            }
            case 10: {
                // Options
                int flags = ResourceManager.setBit(0, 5, true);

                // Options screen: ids 1001 to 1006 map to settings 1, 2, 11, 3, 4 and 5, the same
                // mapping used by command type 4.
                mainPanel.setPosition(screenWidth >> 1, screenHeight - 15 >> 1);
                mainPanel.backId = 1000;
                mainPanel.setTitle(165);
                mainPanel.setMarkerFrames(4, -1, 5);
                mainPanel.setOptionArrows(-1, -1);
                mainPanel.setBackgroundFrames(-1, -1);
                mainPanel.addOption(4, 1001, 166, 172, 3, GameCanvas.getSetting(1), flags);
                mainPanel.addOption(4, 1002, 167, 175, 3, GameCanvas.getSetting(2), flags);
                mainPanel.addOption(4, 1003, 168, 208, 2, GameCanvas.getSetting(11), flags);
                mainPanel.addOption(4, 1004, 169, 208, 2, GameCanvas.getSetting(3), flags);
                mainPanel.addOption(4, 1005, 170, 178, 3, GameCanvas.getSetting(4), flags);
                mainPanel.addOption(4, 1006, 171, 208, 2, GameCanvas.getSetting(5), flags);
                setSoftKeys(234, -1);
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    exitRequested = true;
                }
                break;
            }
            case 11: {
                // Help pages
                int page = helpTopicId - 301;

                // Help page: title 281 plus page, body 286 plus page; topic 302 gets its
                // separators filled in.
                if (GameCanvas.getSession() == null || !BattleScreen.isSessionActive()) {
                    mainPanel.setPosition(5, 5);
                }
                mainPanel.backId = 1100;
                mainPanel.setTitle(page + 281);

                TextBuffer text = GameCanvas.getText(page + 286);
                Rect bounds = ResourceManager.obtainRectAt(10, 25, 151, 147);

                if (helpTopicId == 302) {
                    text = buildSeparatedText(text);
                }
                dialog = new TextWrapper(font, text, bounds, menuTiles, 2, 3, 0, 0);
                ResourceManager.releaseRect(bounds);
                setSoftKeys(234, -1);
                if (GameCanvas.getSession() != null && BattleScreen.isSessionActive()) {
                    exitRequested = true;
                }
                break;
            }
            case 12:
            case 29: {
                // New season / cup setup
                setSideTeam(0, selectedHomeTeam % 30);
                // Logo and bars use the team id modulo 30, while the picker keeps the raw id.
                mainPanel.setBounds(GameCanvas.screenWidth, GameCanvas.screenHeight);
                mainPanel.setItemAlign(2);
                mainPanel.setPosition(screenWidth >> 1, screenHeight >> 1);

                MenuList panel = leftPanel;

                if (subState == 29) {
                    mainPanel.setTitle(146);
                    // Season setup uses action ids 2800 and 2801, cup setup 1200 and 1201.
                    panel.backId = 2800;
                } else {
                    mainPanel.setTitle(147);
                    panel.backId = 1200;
                }

                int teamFlags = ResourceManager.setBit(ResourceManager.setBit(0, 9, true), 10, true);

                panel.setOptionColors(-7829368, -16167797);
                panel.highlightColor = -1;
                panel.setBounds(174, 42);
                panel.setTitle(153);
                panel.setOptionArrows(4, 5);
                panel.setMarkerFrames(4, -1, 5);
                mainPanel.setWrapping(false, true);
                leftPanel.setWrapping(false, true);
                rightPanel.setWrapping(false, true);
                panel.addOption(4, subState == 29 ? 2801 : 1201, 10, 9000, 30, selectedHomeTeam, teamFlags);

                int itemFlags = ResourceManager.setBit(ResourceManager.setBit(0, 6, true), 7, true);

                panel.addItem(subState == 29 ? 2801 : 1201, 10, itemFlags);

                rightPanel.setBounds(174, 42);
                if (subState == 29) {
                    rightPanel.backId = 2800;
                } else {
                    rightPanel.backId = 1200;
                }
                rightPanel.setMarkerFrames(4, -1, 5);

                int spacerFlags = ResourceManager.setBit(ResourceManager.setBit(itemFlags, 6, true), 7, true);

                rightPanel.addItem(subState == 29 ? 2801 : 1201, 10, spacerFlags);

                int choiceFlags = ResourceManager.setBit(0, 10, true);

                rightPanel.setOptionColors(-7829368, -16167797);
                // The right list holds the length option (default 2) and a format option: season
                // text 292 with default 1, cup text 303 with default 0.
                rightPanel.addOption(4, subState == 29 ? 2801 : 1201, 293, 298, 5, 2, choiceFlags);
                if (subState == 29) {
                    rightPanel.addOption(4, 2801, 292, 294, 4, 1, choiceFlags);
                    break;
                }
                rightPanel.addOption(4, 1201, 303, 304, 4, 0, choiceFlags);
                break;
            }
            case 13:
                mainPanel.framed = false;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 1300;
                mainPanel.caption = null;
                mainPanel.addItem(1301, 214, 0);
                mainPanel.addItem(1302, 215, 0);
                break;
            case 15: {
                // Knockout bracket
                if (previousSubState == 21) {
                    // Entered from the season menu, the bracket opens on the user's side: column 0
                    // when team value 1 is 1, else column 6.
                    bracketHalf = 0;
                    if (SeasonData.getTeamValue(SeasonData.getUserTeam(), 1) == 1) {
                        bracketColumn = 0;
                    } else {
                        bracketColumn = 6;
                    }
                }
                background = null;
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 1500;
                mainPanel.framed = false;
                setSoftKeys(234, -1);

                // Round is the distance to the nearer edge: column 4 gives -2 and so 2, column 1
                // gives 1.
                int round = bracketColumn - (bracketColumn <= 3 ? 0 : 6);

                if (round < 0) {
                    round = -round;
                }

                // At most four rows fit: 4 series would need 8 rows, so rows become 4 and pairs 2,
                // and bracketHalf picks which two pairs; 1 series gives 2 rows.
                int pairs = SeasonData.getSeriesCount(round);
                int rows;

                if (pairs << 1 > 4) {
                    rows = 4;
                    pairs >>= 1;
                } else {
                    rows = pairs << 1;
                }

                bracketSeedTexts = new TextBuffer[rows];
                bracketNameTexts = new TextBuffer[rows];
                bracketLogos = new Image[rows];
                bracketRowCount = (short) rows;

                for (int pair = 0; pair < pairs; pair++) {
                    for (int side = 0; side < 2; side++) {
                        // The pair index adds 2 * bracketHalf; each pair fills rows 2 * pair and 2
                        // * pair + 1.
                        int teamId = SeasonData.getBracketTeam(round, bracketColumn < 3 ? 1 : 0, pair + (bracketHalf << 2 >> 1), side);

                        if (teamId != -1) {
                            bracketSeedTexts[pair + side + pair] = new TextBuffer(Integer.toString(SeasonData.getSeed(teamId)));
                            bracketNameTexts[pair + side + pair] = SeasonData.getLabel(teamId, 1);
                            bracketLogos[pair + side + pair] = ResourceManager.loadImage(ResourceManager.getTeamImageId(teamId), false);
                        } else {
                            // An empty slot gets text 10 for seed and name and no logo, so render
                            // draws only its cell.
                            bracketSeedTexts[pair + side + pair] = GameCanvas.getText(10);
                            bracketNameTexts[pair + side + pair] = GameCanvas.getText(10);
                            bracketLogos[pair + side + pair] = null;
                        }
                    }
                }
                break;
            }
            case 16:
                mainPanel.framed = false;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.caption = null;
                mainPanel.backId = 1600;
                mainPanel.addItem(1601, 193, 0);
                mainPanel.addItem(1602, 194, 0);
                mainPanel.addItem(1603, 195, 0);
                break;
            case 17:
                mainPanel.framed = false;
                mainPanel.backId = 1700;
                mainPanel.setTitle(193);
                mainPanel.addItem(1700, 234, 0);
                setSoftKeys(234, -1);
                break;
            case 18:
                mainPanel.framed = false;
                mainPanel.backId = 1800;
                mainPanel.setTitle(194);
                mainPanel.addItem(1800, 234, 0);
                setSoftKeys(234, -1);
                break;
            case 19:
                mainPanel.framed = false;
                mainPanel.backId = 1900;
                mainPanel.setTitle(195);
                mainPanel.addItem(1900, 234, 0);
                setSoftKeys(234, -1);
                break;
            case 20:
                mainPanel.backId = 1950;
                mainPanel.setTitle(303);
                mainPanel.setBounds(174, 42);
                mainPanel.setOptionArrows(4, 5);
                mainPanel.setMarkerFrames(4, -1, 5);
                mainPanel.setBackgroundFrames(-1, -1);
                mainPanel.addOption(4, 1951, 303, 304, 4, 0, 0);
                setSoftKeys(234, 235);
                break;
            case 21:
                // Season menu
                if (previousSubState == 15) {
                    // The bracket view drops the background, so it is reloaded on coming back.
                    background = null;
                    background = ResourceManager.loadImage(1797, false);
                }
                mainPanel.framed = false;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 2000;
                mainPanel.caption = null;
                // The extra playoff item goes first, which shifts every later row by one; callers
                // that reselect a row account for this.
                if (SeasonData.isRegularSeasonOver() && !SeasonData.isPlayoffPhase()) {
                    if (SeasonData.madePlayoffs()) {
                        mainPanel.addItem(2004, 200, 0);
                    } else {
                        mainPanel.addItem(2005, 201, 0);
                    }
                }
                if (!SeasonData.isPlayoffPhase()) {
                    SeasonData.isRegularSeasonOver();
                }
                // A saved match replaces the calendar entry with a continue entry.
                if (SeasonData.hasSavedMatch(GameCanvas.getPlayMode())) {
                    mainPanel.addItem(2008, 134, 0);
                } else {
                    mainPanel.addItem(2001, 197, 0);
                }
                mainPanel.addItem(2002, 156, 0);
                if (SeasonData.isPlayoffPhase()) {
                    mainPanel.addItem(2006, 183, 0);
                } else {
                    mainPanel.addItem(2003, 199, 0);
                }
                mainPanel.addItem(2007, 202, 0);
                break;
            case 22: {
                // Calendar
                mainPanel.framed = false;
                // Calendar grid: built here, cursor put on today's 0-based month and day, matches
                // marked and shown.
                mainPanel.setBounds(166, 187);

                int currentIndex = SeasonData.getCurrentIndex();
                int month = SeasonData.getMonth(currentIndex) - 1;
                int day = SeasonData.getDay(currentIndex) - 1;

                mainPanel.backId = 2100;
                calendar = new GridMenu(gameHost);
                calendar.setLabelRange(260, 272);
                calendar.setActionId(2009);
                calendar.setColors(-16777216, -12040120, 739727);
                calendar.setCellSize(20, 20);
                calendar.setSpacing(1, 1);
                calendar.setIconFrames(9, 10);
                calendar.setSize(166, 187);
                calendar.setLayoutMode(2);
                calendar.setPosition(screenWidth >> 1, screenHeight >> 1);
                calendar.setTitle(279);
                calendar.setCursor(1, 0);
                calendar.setFonts(GameCanvas.getFont(6), smallFont);
                calendar.setCellFonts(GameCanvas.getFont(6), GameCanvas.getFont(6), GameCanvas.getFont(6));
                calendar.setAnimation(menuTiles);
                calendar.setCursor(month, day);
                refreshCalendar();
                calendar.setVisible(true);
                break;
            }
            case 23:
                mainPanel.framed = false;
                calendar = null;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 2200;
                mainPanel.caption = null;
                // Continue is offered only when a saved match exists and the current match is the
                // first one getNextMatch finds; otherwise the play entry 2201.
                if (SeasonData.hasSavedMatch(GameCanvas.getPlayMode()) && SeasonData.getCurrentMatch() == SeasonData.getNextMatch(0)) {
                    mainPanel.addItem(2203, 134, 0);
                } else {
                    mainPanel.addItem(2201, 205, 0);
                }
                mainPanel.addItem(2202, 206, 0);
                break;
            case 24:
            case 38: {
                // Match result
                if (resultScores == null) {
                    // Substate 24 shows the current schedule match (entry 5 home, 4 away); 38
                    // shows the live session teams and scores.
                    resultScores = new int[2];
                }

                int homeTeam;
                int awayTeam;

                if (subState == 24) {
                    int matchIndex = SeasonData.getCurrentMatch();
                    int[] match = null;
                    try {
                        match = SeasonData.readSchedule(matchIndex);
                    } catch (IOException ignored) {
                    }

                    homeTeam = match[5];
                    awayTeam = match[4];
                    SeasonData.getScore(matchIndex, resultScores);
                    mainPanel.selectId = 2300;
                } else {
                    homeTeam = BattleScreen.getTeam(0).teamId;
                    awayTeam = BattleScreen.getTeam(1).teamId;
                    resultScores[0] = BattleScreen.getTeam(0).score;
                    resultScores[1] = BattleScreen.getTeam(1).score;
                    mainPanel.selectId = 3600;
                }

                homeScoreText.setLength(0);
                awayScoreText.setLength(0);
                homeScoreText.appendInt(resultScores[0]);
                awayScoreText.appendInt(resultScores[1]);
                homeLogo = ResourceManager.loadImage(ResourceManager.getTeamImageId(homeTeam), false);
                awayLogo = ResourceManager.loadImage(ResourceManager.getTeamImageId(awayTeam), false);
                mainPanel.setBounds(166, 187);

                if (subState == 24) {
                    mainPanel.setTitle(207);
                } else {
                    // Period titles: above period 4 text 322; otherwise 318 plus the period, minus
                    // 1 while the game runs, so a running period 3 gives 320.
                    int period = SeasonData.getPeriod();

                    if (period > 4) {
                        mainPanel.setTitle(322);
                    } else {
                        if (!SeasonData.isGameOver()) {
                            period--;
                        }
                        mainPanel.setTitle(period + 318);
                    }
                }
                // Result screens only offer the right soft key.
                setSoftKeys(-1, 237);
                if (calendar != null) {
                    calendar.setVisible(false);
                }
                break;
            }
            case 25:
                mainPanel.framed = false;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 2400;
                mainPanel.caption = null;
                mainPanel.addItem(2401, 203, 0);
                mainPanel.addItem(2402, 204, 0);
                break;
            case 26:
            case 34:
            case 35: {
                // Player statistics tables
                mainPanel.setBounds(GameCanvas.screenWidth, GameCanvas.screenHeight);

                // Substate 26 shows season stats for statsTeam; 34 and 35 show the live team 0 or
                // 1.
                switch (subState) {
                    case 26: {
                        int team = statsTeam;

                        fillPlayerStatTexts(team, 1);
                        mainPanel.backId = 2500;
                        mainPanel.setTitle(team + 9000);
                        setSoftKeys(234, -1);
                        leftPanel.setWrapping(false, false);
                        rightPanel.setWrapping(false, false);
                        break;
                    }
                    case 34:
                    case 35:
                        fillPlayerStatTexts(BattleScreen.getTeam(subState - 34).teamId, 0);
                        mainPanel.backId = 3001;
                        mainPanel.setTitle(158 + BattleScreen.getTeam(subState - 34).side);
                        setSoftKeys(234, -1);
                        break;
                }

                // Left list has 2 columns (position, name) and the right list 9 stat columns, both
                // 16 rows under a header, each with its own scroll bar.
                int headerFlags = ResourceManager.setBit(0, 4, true);

                leftPanel.highlightColor = -16167797;
                leftPanel.setArrowFrames(-1, -1);
                leftPanel.setBounds(90, 150);
                leftPanel.setItemAlign(1);
                leftPanel.setColumns(2);
                leftPanel.addRow(playerHeaderTexts, 1, 0, false, headerFlags);
                for (int i = 0; i < 16; i++) {
                    leftPanel.addRow(playerTexts, 1, i << 1, true, 0);
                }

                rightPanel.highlightColor = -16167797;
                rightPanel.setBounds(75, 150);
                rightPanel.setItemAlign(1);
                rightPanel.setColumns(9);
                rightPanel.addRow(statHeaderTexts, 1, 0, false, headerFlags);
                for (int i = 0; i < 16; i++) {
                    rightPanel.addRow(playerStatTexts, 1, i * 9, true, 0);
                }

                leftPanel.paged = true;
                leftPanel.setScrollBarColors(-1, -7829368);
                leftPanel.setScrollBarArrows(2, 3);
                leftPanel.setOrientation(0);
                leftPanel.fixedScrollBar = true;
                leftPanel.placeScrollBar(10, 40, 120);

                rightPanel.paged = true;
                rightPanel.setScrollBarColors(-1, -7829368);
                rightPanel.setScrollBarArrows(4, 5);
                rightPanel.setOrientation(1);
                rightPanel.fixedScrollBar = true;

                // Centres the 150-pixel table; screen height 208 gives 29, so the bar sits at y
                // 184.
                int top = GameCanvas.screenHeight - 150 >> 1;

                rightPanel.placeScrollBar(10, top + 150 + 5, 130);
                break;
            }
            case 27:
            case 33:
            case 39: {
                // Team comparison table
                int headerFlags = ResourceManager.setBit(0, 4, true);

                // Substate 27 compares season totals against statsTeam; 33 and 39 compare the live
                // teams, and 39 offers only the confirm key.
                setSoftKeys(234, -1);
                mainPanel.setBounds(166, 187);
                if (subState == 27) {
                    fillComparisonTexts(1);
                    mainPanel.backId = 2600;
                    mainPanel.setTitle(204);
                } else {
                    fillComparisonTexts(0);
                    mainPanel.setTitle(157);
                    if (subState == 39) {
                        mainPanel.selectId = 3601;
                        setSoftKeys(-1, 237);
                    } else {
                        mainPanel.backId = 3001;
                    }
                }
                mainPanel.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);

                leftPanel.setWrapping(false, false);
                leftPanel.highlightColor = -16167797;
                leftPanel.setBounds(150, 150);
                leftPanel.setPadding(4, 1, 1);
                leftPanel.setColumns(3);
                leftPanel.addRow(comparisonHeaderTexts, 1, 0, false, headerFlags);
                for (int i = 0; i < 8; i++) {
                    leftPanel.addRow(comparisonTexts, 1, i * 3, true, 0);
                }
                break;
            }
            case 28: {
                // League standings
                if (standingsHeaderTexts == null) {
                    // Standings buffers are created once and kept across key moves until command
                    // 2700 frees them; header 0 stays empty, headers 1 to 3 use texts 88 to 90.
                    standingsHeaderTexts = new TextBuffer[4];
                    standingsTexts = new TextBuffer[60];
                    for (int i = 0; i < 4; i++) {
                        standingsHeaderTexts[i] = new TextBuffer(8, '\0');
                    }
                    for (int i = 0; i < 60; i++) {
                        standingsTexts[i] = new TextBuffer(11, '\0');
                    }
                    for (int i = 1; i < 4; i++) {
                        standingsHeaderTexts[i].appendText(GameCanvas.getText(i + 88 - 1));
                    }
                }

                // A division gives 5 rows, a conference 15.
                int[] ranking = standingsDivision != -1 ? SeasonData.getGroupRanking(standingsDivision) : SeasonData.buildConferenceOrder(standingsConference);
                int rows = standingsDivision != -1 ? 5 : 15;

                for (int row = 0; row < rows; row++) {
                    int base = row << 2;
                    int team = ranking[row];

                    for (int col = 0; col < 4; col++) {
                        standingsTexts[base + col].setLength(0);
                    }

                    int played = SeasonData.getWins(team, 0) + SeasonData.getLosses(team, 0);
                    // Integer percent of wins; 7 wins and 3 losses give 70, and no games gives 0
                    // by dividing by 1.
                    int percent = 100 * SeasonData.getWins(team, 0) / (played == 0 ? 1 : played);

                    standingsTexts[base].appendText(SeasonData.getLabel(team, 3));
                    standingsTexts[base + 1].appendInt(SeasonData.getWins(team, 0));
                    standingsTexts[base + 2].appendInt(SeasonData.getLosses(team, 0));
                    standingsTexts[base + 3].appendInt(percent);
                }

                mainPanel.framed = true;
                mainPanel.setSize(GameCanvas.screenWidth, 170);
                mainPanel.setTitle(199);
                mainPanel.backId = 2700;
                mainPanel.setOptionArrows(-1, -1);
                mainPanel.setMarkerFrames(-1, -1, -1);
                mainPanel.setBackgroundFrames(-1, -1);

                int choiceFlags = ResourceManager.setBit(0, 8, true);

                // The conference option always shows; the division option only when a division is
                // selected.
                mainPanel.addOption(4, 2701, 309, 310, 2, standingsConference, choiceFlags);
                if (standingsDivision != -1) {
                    mainPanel.addOption(4, 2702, 308, 312, 6, standingsDivision, choiceFlags);
                }

                leftPanel.setColors(-14145496, -12040120);
                leftPanel.setBounds(130, 90);
                leftPanel.setPadding(4, 1, 1);
                leftPanel.setColumns(4);

                int headerFlags = ResourceManager.setBit(0, 4, true);

                leftPanel.addRow(standingsHeaderTexts, 1, 0, false, headerFlags);
                if (standingsDivision != -1) {
                    for (int i = 0; i < 5; i++) {
                        leftPanel.addRow(standingsTexts, 1, i << 2, true, 0);
                    }
                } else {
                    for (int i = 0; i < 15; i++) {
                        leftPanel.addRow(standingsTexts, 1, i << 2, true, 0);
                    }
                }
                mainPanel.setWrapping(false, false);
                leftPanel.setWrapping(false, false);
                rightPanel.setWrapping(false, false);
                setSoftKeys(234, -1);
                break;
            }
            case 30:
                mainPanel.framed = false;
                mainPanel.setPosition(-1, 58);
                mainPanel.setSize(128, menuHeight);
                mainPanel.backId = 2900;
                mainPanel.caption = null;
                mainPanel.addItem(2901, 214, 0);
                mainPanel.addItem(2902, 215, 0);
                break;
            case 32:
                mainPanel.setTitle(156);
                mainPanel.backId = 3000;
                mainPanel.addItem(3002, 157, 0);
                mainPanel.addItem(3003, 158, 0);
                mainPanel.addItem(3004, 159, 0);
                break;
            case 36:
                // Ticker screens offer back (command 3400) except in state 14, which shows no soft
                // keys.
                if (currentState != 14) {
                    mainPanel.backId = 3400;
                    setSoftKeys(234, -1);
                    break;
                }
                setSoftKeys(-1, -1);
                break;
            case 41:
                mainPanel.framed = true;
                mainPanel.setBounds(166, 187);
                mainPanel.backId = 4103;
                mainPanel.setTitle(133);
                // Restart is offered only in play mode 0.
                if (GameCanvas.getPlayMode() == 0) {
                    mainPanel.addItem(4100, 140, 0);
                }
                mainPanel.addItem(4101, 184, 0);
                mainPanel.addItem(4102, 236, 0);
                setSoftKeys(-1, 235);
                break;
            case 44:
                // Language list
                mainPanel.setPosition(-1, 58);
                if (!firstRun) {
                    mainPanel.backId = 4401;
                }
                mainPanel.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                mainPanel.framed = false;
                mainPanel.caption = null;
                // One entry per language, text 346 plus the index.
                for (int i = 0; i < GameCanvas.getLanguageCount(); i++) {
                    mainPanel.addItem(4400, i + 346, 0);
                }
                if (!firstRun) {
                    setSoftKeys(234, 235);
                    break;
                }
                setSoftKeys(-1, 235);
                break;
        }

        // Layout runs once after all content is added.
        mainPanel.layout();
        leftPanel.layout();
        rightPanel.layout();
    }

    public static void showPopup(int popupId) {
        // Saves the soft keys so closing the popup can restore them, then builds the popup;
        // arguments give message, detail, three option texts, three actions and cancel.
        prevLeftSoftTextId = leftSoftTextId;
        prevRightSoftTextId = rightSoftTextId;
        lastPopupId = popupId;

        switch (popupId) {
            case 0:
                openPopup(7, -1, 124, 125, -1, 65536, 65537, -1, -1);
                break;
            case 1:
                openPopup(121, -1, 124, 125, -1, 65636, 65637, -1, 65638);
                break;
            case 2:
                openPopup(135, -1, 126, -1, -1, 65736, -1, -1, -1);
                break;
            case 3:
                openPopup(122, -1, 124, 125, -1, 65836, 65837, -1, 65838);
                break;
            case 5:
                openPopup(136, -1, 126, -1, -1, 66036, -1, -1, -1);
                break;
            case 6:
                openPopup(120, -1, 124, 125, -1, 66136, 66137, -1, 66138);
                selectedOption = 0;
                break;
            case 7:
                openPopup(218, 219, 124, 125, -1, 66236, 66237, -1, 66238);
                break;
            case 8:
                // A tip index of 0 to 6 shows that tip; any other value falls through to popup 9.
                if (tipIndex > -1 && tipIndex < 7) {
                    openPopup(238 + tipIndex, 245 + tipIndex, 126, -1, -1, 66436, -1, -1, 66436);
                    break;
                }
                // falls through
            case 9:
                openPopup(216, 217, 124, 125, -1, 66336, 66337, -1, 66338);
                break;
            case 10:
                openPopup(222, -1, 126, -1, -1, 66386, -1, -1, -1);
                break;
            case 11:
                openPopup(223, -1, 126, -1, -1, 66386, -1, -1, -1);
                break;
            case 12:
                openPopup(224, -1, 126, -1, -1, 66386, -1, -1, -1);
                break;
            case 13:
                openPopup(323, -1, 126, -1, -1, 66411, -1, -1, -1);
                break;
            case 14:
                openPopup(290, -1, 124, 125, 291, 66536, 66537, 66538, 66539);
                break;
        }

        // The left soft key is shown only when the popup can be cancelled.
        setSoftKeys(cancelAction >= 0 ? 234 : -1, 235);
    }

    private static void clearPopup() {
        // Resets the popup text and size but leaves inPopup as it is.
        popupDetail = null;
        popupMessage = null;
        popupRect.set(-1, -1, 1, 1);
        messageText.setLength(0);
    }

    public static void setMessage(TextBuffer text) {
        // Stored for the next popup that has no detail id; clearPopup empties it.
        messageText.setLength(0);
        messageText.appendText(text);
    }

    /**
     * Lays out a popup inside a 127 by 187 area: option rows of lineHeight + 1 are reserved first,
     * then the message and detail wrap in what is left, and remaining counts unused height. With
     * line height 12, two options (26) and a 30-pixel message (31 used), remaining is 187 - 26 -
     * 31 - 8 = 122, so optionsY is 39 and the height is 73.
     */
    private static void openPopup(int messageId, int detailId, int option0Id, int option1Id, int option2Id, int firstAction, int secondAction,
            int thirdAction, int cancel) {
        int maxWidth = 0;
        int optionsHeight = 0;
        Rect area = ResourceManager.obtainRect();

        popupMessage = null;
        popupDetail = null;
        area.set(4, 4, 127, 187);

        int areaHeight = area.height;

        menuTiles.startFrame(5, 0);
        action0 = firstAction;
        action1 = secondAction;
        action2 = thirdAction;
        cancelAction = cancel;
        optionCount = 0;

        // An option is counted only when its action is not negative; the width includes the marker
        // frame.
        if (action0 >= 0) {
            optionText0 = GameCanvas.loadText(option0Id, optionText0);
            optionsHeight = 0 + (lineHeight + 1);
            maxWidth = Math.max(0, font.measureText(optionText0) + menuTiles.getWidth());
            optionCount++;
        }
        if (action1 >= 0) {
            optionText1 = GameCanvas.loadText(option1Id, optionText1);
            optionsHeight += lineHeight + 1;
            maxWidth = Math.max(maxWidth, font.measureText(optionText1) + menuTiles.getWidth());
            optionCount++;
        }
        if (action2 >= 0) {
            optionText2 = GameCanvas.loadText(option2Id, optionText2);
            optionsHeight += lineHeight + 1;
            maxWidth = Math.max(maxWidth, font.measureText(optionText2) + menuTiles.getWidth());
            optionCount++;
        }

        int remaining = areaHeight - optionsHeight;

        area.height -= optionsHeight;

        if (messageId >= 0) {
            popupMessage = new TextWrapper(font, GameCanvas.getText(messageId), area, 1);

            Rect bounds = popupMessage.getBounds();
            int used = bounds.height + 1;

            remaining -= used;
            area.y += used;
            area.height -= used;
            maxWidth = Math.max(maxWidth, bounds.width);
        }

        TextBuffer detail;

        if (detailId >= 0) {
            detail = GameCanvas.getText(detailId);
            // Detail ids 245 to 251, the tip details, get their separators filled in.
            if (detailId >= 245 && detailId < 252) {
                detail = buildSeparatedText(detail);
            }
        } else if (messageText.length() > 0) {
            detail = messageText;
        } else {
            detail = null;
        }

        if (detail != null) {
            popupDetail = new TextWrapper(font, detail, area, menuTiles, 2, 3, 0, 1);

            Rect bounds = popupDetail.getBounds();

            remaining -= bounds.height + 1;
            maxWidth = Math.max(maxWidth, bounds.width);
        } else {
            popupDetail = null;
        }

        remaining -= 8;
        optionsY = 187 - (remaining + optionsHeight);
        popupRect.width = maxWidth + 8;
        popupRect.height = 187 - remaining + 8;
        // Selection starts on the last option.
        selectedOption = optionCount < 1 ? -1 : optionCount - 1;
        inPopup = true;
        ResourceManager.releaseRect(area);
    }

    private static void handlePopupKey(int action) {
        // Confirm restores the soft keys, runs the selected option's command (or -1 with no
        // options), and clears inPopup only after the command returns.
        switch (action) {
            case 0: {
                setSoftKeys(prevLeftSoftTextId, prevRightSoftTextId);

                int command = -1;

                if (selectedOption == 1) {
                    command = action1;
                } else if (selectedOption == 0) {
                    command = action0;
                } else if (selectedOption == 2) {
                    command = action2;
                }
                handleCommand(0, command, -1);
                inPopup = false;
                return;
            }
            case 1:
                // Down scrolls the detail while it can, then moves to the next option, wrapping to
                // 0.
                if (popupDetail != null && popupDetail.canScroll() && popupDetail.getScrollPos() < popupDetail.getMaxScroll()) {
                    popupDetail.scrollDown();
                    return;
                }
                if (selectedOption < optionCount - 1) {
                    selectedOption++;
                    return;
                }
                selectedOption = 0;
                return;
            case 2:
                // Up scrolls the detail back first, then moves to the previous option, wrapping to
                // the last.
                if (popupDetail != null && popupDetail.canScroll() && popupDetail.getScrollPos() > 0) {
                    popupDetail.scrollUp();
                    return;
                }
                if (selectedOption > 0) {
                    selectedOption--;
                    return;
                }
                selectedOption = optionCount - 1;
                return;
            case 5:
                // Cancel works only when the popup has a cancel action.
                if (cancelAction >= 0) {
                    setSoftKeys(prevLeftSoftTextId, prevRightSoftTextId);
                    handleCommand(0, cancelAction, -1);
                    inPopup = false;
                }
                break;
        }
    }

    private static void dismissPopup(boolean unused) {
        // Does nothing when no popup is open.
        if (!inPopup) {
            return;
        }
        clearPopup();
        inPopup = false;
    }

    private static void createComparisonTexts() {
        // Eight comparison rows of three buffers: value, label and value.
        comparisonHeaderTexts = new TextBuffer[3];
        comparisonTexts = new TextBuffer[24];
        for (int i = 0; i < 3; i++) {
            comparisonHeaderTexts[i] = new TextBuffer(8, '\0');
        }
        for (int i = 0; i < 8; i++) {
            int base = i * 3;

            comparisonTexts[base] = new TextBuffer(11, '\0');
            comparisonTexts[base + 1] = new TextBuffer(8, '\0');
            comparisonTexts[base + 2] = new TextBuffer(11, '\0');
        }
    }

    private static void createPlayerStatTexts() {
        // Buffers for the player tables; header texts are 48 and 36 for names and 49 to 57 for the
        // nine stat columns.
        playerHeaderTexts = new TextBuffer[2];
        statHeaderTexts = new TextBuffer[9];
        playerTexts = new TextBuffer[32];
        playerStatTexts = new TextBuffer[144];
        for (int i = 0; i < 2; i++) {
            playerHeaderTexts[i] = new TextBuffer(10, '\0');
        }
        for (int i = 0; i < 9; i++) {
            statHeaderTexts[i] = new TextBuffer(8, '\0');
        }
        for (int i = 0; i < 16; i++) {
            int base = i * 2;

            playerTexts[base] = new TextBuffer(11, '\0');
            playerTexts[base + 1] = new TextBuffer(10, '\0');
        }
        for (int i = 0; i < 144; i++) {
            playerStatTexts[i] = new TextBuffer(11, '\0');
        }
        playerHeaderTexts[0].appendText(GameCanvas.getText(48));
        playerHeaderTexts[1].appendText(GameCanvas.getText(36));
        for (int i = 0; i < 9; i++) {
            statHeaderTexts[i].appendText(GameCanvas.getText(i + 49));
        }
    }

    private static void releaseComparisonTexts() {
        // Frees the comparison buffers; they must be created again before the next fill.
        for (int i = 0; i < 3; i++) {
            comparisonHeaderTexts[i] = null;
        }
        for (int i = 0; i < 24; i++) {
            comparisonTexts[i] = null;
        }
        comparisonHeaderTexts = null;
        comparisonTexts = null;
    }

    private static void releasePlayerStatTexts() {
        for (int i = 0; i < 2; i++) {
            playerHeaderTexts[i] = null;
        }
        for (int i = 0; i < 9; i++) {
            statHeaderTexts[i] = null;
        }
        for (int i = 0; i < 32; i++) {
            playerTexts[i] = null;
        }
        for (int i = 0; i < 144; i++) {
            playerStatTexts[i] = null;
        }
        playerHeaderTexts = null;
        statHeaderTexts = null;
        playerTexts = null;
        playerStatTexts = null;
    }

    private static void fillComparisonTexts(int source) {
        // Sources 1 and 2 compare season totals of the user's team and statsTeam; any other source
        // compares the two live teams.
        int[][] stats = new int[2][18];
        int homeTeam;
        int awayTeam;

        switch (source) {
            case 1:
            case 2:
                homeTeam = SeasonData.getUserTeam();
                awayTeam = statsTeam;
                SeasonData.getTeamTotals(homeTeam, stats[0]);
                SeasonData.getTeamTotals(awayTeam, stats[1]);
                break;
            default:
                homeTeam = BattleScreen.getTeam(0).teamId;
                awayTeam = BattleScreen.getTeam(1).teamId;
                SeasonData.fillStats(stats[0], BattleScreen.getTeam(0));
                SeasonData.fillStats(stats[1], BattleScreen.getTeam(1));
                break;
        }

        comparisonHeaderTexts[0].setLength(0);
        comparisonHeaderTexts[2].setLength(0);
        comparisonHeaderTexts[0].appendText(SeasonData.getLabel(homeTeam, 3));
        comparisonHeaderTexts[2].appendText(SeasonData.getLabel(awayTeam, 3));

        for (int i = 0; i < 24; i++) {
            comparisonTexts[i].setLength(0);
        }
        for (int i = 0; i < 8; i++) {
            // The middle column holds stat labels 73 to 80.
            ResourceManager.copyText(GameCanvas.getText(i + 73), comparisonTexts[i * 3 + 1], 8, false);
        }

        for (int side = 0; side < 2; side++) {
            // Stats are adjusted in place before formatting.
            SeasonData.adjustStats(stats[side], stats[side]);

            int column = side == 0 ? 0 : 2;
            // Points are 2 * stats[2] + stats[4] + stats[6]; 20, 5 and 10 give 55.
            int points = (stats[side][2] << 1) + stats[side][4] + stats[side][6];

            // Row k of a side lives at column + 3k; the rows are points, stats 7+8, 7, 8, 9, 13,
            // 11 and 10.
            appendNumber(comparisonTexts[column + 0], points);
            appendNumber(comparisonTexts[column + 3], stats[side][7] + stats[side][8]);
            appendNumber(comparisonTexts[column + 6], stats[side][7]);
            appendNumber(comparisonTexts[column + 9], stats[side][8]);
            appendNumber(comparisonTexts[column + 12], stats[side][9]);
            appendNumber(comparisonTexts[column + 15], stats[side][13]);
            appendNumber(comparisonTexts[column + 18], stats[side][11]);
            appendNumber(comparisonTexts[column + 21], stats[side][10]);
        }
    }

    private static void fillPlayerStatTexts(int team, int source) {
        // Fills up to team value 3 rows, from saved season players (source 1 or 2) or from the
        // live squad whose id matches team value 0.
        int[] stats = new int[18];

        for (int i = 0; i < 32; i++) {
            playerTexts[i].setLength(0);
        }
        for (int i = 0; i < 144; i++) {
            playerStatTexts[i].setLength(0);
        }

        for (int row = 0; row < SeasonData.getTeamValue(team, 3); row++) {
            Tuning player;

            switch (source) {
                case 1:
                case 2:
                    try {
                        player = SeasonData.readPlayer(SeasonData.getRoster(team)[row]);
                    } catch (IOException ignored) {
                        // A row whose player cannot be read is skipped and stays blank.
                        continue;
                    }
                    SeasonData.readPlayerFields(player.id, stats);
                    break;
                default: {
                    Squad owner;

                    if (BattleScreen.getTeam(0).teamId == SeasonData.getTeamValue(team, 0)) {
                        owner = BattleScreen.getTeam(0);
                    } else {
                        owner = BattleScreen.getTeam(1);
                    }
                    player = owner.players[row];
                    owner.copyRow(row, stats);
                    break;
                }
            }

            // Ineligible players keep an empty row at their index; each row fills columns 0 to 7
            // of its 9, so the ninth stays empty.
            if (SeasonData.isEligible(player)) {
                SeasonData.adjustStats(stats, stats);

                int base = row * 9;

                playerTexts[row * 2].appendText(GameCanvas.getText(27 + player.position));
                ResourceManager.copyText(player.shortName, playerTexts[row * 2 + 1], 10, true);

                int points = ResourceManager.fixedMultiply(stats[2], ResourceManager.intToFixed(2)) + stats[4] + stats[6];

                appendNumber(playerStatTexts[base], points);
                appendNumber(playerStatTexts[base + 1], stats[7] + stats[8]);
                appendNumber(playerStatTexts[base + 2], stats[7]);
                appendNumber(playerStatTexts[base + 3], stats[8]);
                appendNumber(playerStatTexts[base + 4], stats[9]);
                appendNumber(playerStatTexts[base + 5], stats[13]);
                appendNumber(playerStatTexts[base + 6], stats[11]);
                appendNumber(playerStatTexts[base + 7], stats[10]);
            }
        }
    }

    private static void setSideTeam(int side, int team) {
        // Sets the team and its logo for side 0 or 1, then fills that side's ten bars from the
        // team row.
        if (side == 0) {
            selectedHomeTeam = team;
            homeLogo = ResourceManager.loadImage(ResourceManager.getTeamImageId(team), false);
        } else {
            selectedAwayTeam = team;
            awayLogo = ResourceManager.loadImage(ResourceManager.getTeamImageId(team), false);
        }

        int base = side * 10;
        int[] stats = SeasonData.getTeamRow(team);

        // Bar 0 averages stats 6, 7, 8 and 10, bar 1 averages 9 and 11, bar 2 is stat 13, and bars
        // 3 to 9 are stats 6 to 12.
        ratingBars[base] = (stats[8] + stats[10] + stats[7] + stats[6]) / 4;
        ratingBars[base + 1] = (stats[9] + stats[11]) / 2;
        ratingBars[base] = toStatLevel(ratingBars[base]);
        ratingBars[base + 1] = toStatLevel(ratingBars[base + 1]);
        ratingBars[base + 2] = toStatLevel(stats[13]);
        ratingBars[base + 3] = toStatLevel(stats[6]);
        ratingBars[base + 4] = toStatLevel(stats[7]);
        ratingBars[base + 7] = toStatLevel(stats[10]);
        ratingBars[base + 6] = toStatLevel(stats[9]);
        ratingBars[base + 5] = toStatLevel(stats[8]);
        ratingBars[base + 8] = toStatLevel(stats[11]);
        ratingBars[base + 9] = toStatLevel(stats[12]);
    }

    // Maps a raw rating to a 1..10 bar count
    private static int toStatLevel(int rating) {
        // Example: 80 gives 1 + 48 / 8 = 7; 20 gives 1 + (-12 / 8) = 0, clamped to 1; 120 gives
        // 12, clamped to 10.
        return ResourceManager.clamp(1 + (rating - 32) / 8, 1, 10);
    }

    private static void drawRatingBar(ClipPainter g, int x, int y, int count) {
        // Draws count pips of 4 by 7 pixels every 6 pixels; a count of 0 draws none.
        Rect pip = ResourceManager.obtainRect();

        for (int i = 0; i < count; i++) {
            pip.set(x + i * 6, y, 4, 7);
            g.fillRect(pip, -1);
        }
        ResourceManager.releaseRect(pip);
    }

    private static void createSeason(int format, int lengthOption, boolean cup) {
        // Sets play mode 2 for a cup or 1 for a season; the length maps like the friendly (1 to 4
        // gives 2, 3, 5, 12 minutes, else 1).
        int minutes = 1;

        GameCanvas.setPlayMode(cup ? 2 : 1);

        switch (lengthOption) {
            case 1:
                minutes = 2;
                break;
            case 2:
                minutes = 3;
                break;
            case 3:
                minutes = 5;
                break;
            case 4:
                minutes = 12;
                break;
        }

        int team;
        int mode;
        int variant;

        // A cup uses format + 4 as its variant; a season uses the format, or 3 when it is -1.
        if (cup) {
            team = selectedHomeTeam;
            mode = 2;
            variant = format + 4;
        } else {
            team = selectedHomeTeam;
            mode = 1;
            variant = format != -1 ? format : 3;
        }
        // An IO error while creating or loading is dropped; callers open the season menu
        // regardless.
        try {
            SeasonData.newSeason(team, mode, variant, minutes, 1);
            SeasonData.loadSchedule();
        } catch (IOException ignored) {
        }
    }

    // Marks the user's matches of the shown month in the calendar
    public static void refreshCalendar() {
        // Scans for the first schedule index of the shown month; a month of 0 ends the scan with
        // none found.
        int month = calendar.getMonth() + 1;
        int index;

        for (index = 0; SeasonData.getMonth(index) != month; index++) {
            if (SeasonData.getMonth(index) == 0) {
                index = -1;
                break;
            }
        }

        calendar.clearMarks();

        if (index >= 0) {
            for (; SeasonData.getMonth(index) == month; index++) {
                int day = SeasonData.getDay(index) - 1;
                int[] match = SeasonData.readScheduleEntry(index);

                if (match != null) {
                    // Side 1 when the user is in entry 5, side 2 otherwise; result 1 is a user
                    // win, 2 a loss, 0 for equal scores such as both zero.
                    int side = match[5] == SeasonData.getUserTeam() ? 1 : 2;
                    int opponent = match[5] == SeasonData.getUserTeam() ? match[4] : match[5];
                    int result = 0;
                    int[] score = new int[2];

                    SeasonData.getScore(match[0], score);
                    if (score[0] != score[1]) {
                        if (side == 1) {
                            result = score[0] > score[1] ? 1 : 2;
                        } else {
                            result = score[0] < score[1] ? 1 : 2;
                        }
                    }

                    int iconId;

                    // Opponents of 30 or more get no icon and no result; others use icon 9100 plus
                    // the team.
                    if (opponent >= 30) {
                        iconId = -1;
                        result = 0;
                    } else {
                        iconId = opponent + 9100;
                    }
                    calendar.setMark(day, side, iconId, result);
                }
            }
        }
        calendar.finish();
    }

    public static void showSeasonResult() {
        // An ended season is finished and shows popup 10 or 11 by playoff status; otherwise popups
        // 13 or 12 are shown once, guarded by the title flag, and if neither applies the calendar
        // opens.
        if (SeasonData.isSeasonEnded()) {
            SeasonData.finishSeason();
            setSubState(21);
            if (SeasonData.madePlayoffs()) {
                showPopup(10);
                return;
            }
            showPopup(11);
            return;
        }
        if (!SeasonData.isTitleResultShown()) {
            if (SeasonData.hasUnlockedTeam()) {
                SeasonData.markTitleResultShown();
                setSubState(21);
                showPopup(13);
                return;
            }
            if (SeasonData.isChampion()) {
                SeasonData.markTitleResultShown();
                setSubState(21);
                showPopup(12);
                return;
            }
        }
        setSubState(22);
    }

    public static void setTipIndex(int index) {
        // Read by showPopup(8) to choose the tip.
        tipIndex = index;
    }

    private static void appendNumber(TextBuffer output, int value) {
        // Formats the value with argument 1 and text 2 into the buffer.
        ResourceManager.formatNumber(value, 1, GameCanvas.getText(2), output);
    }

    public static void releaseResources() {
        // Drops every large menu reference so the memory can be reclaimed, then frees the resource
        // cache.
        background = null;
        lineupHeaderTexts = null;
        starterTexts = null;
        benchTexts = null;
        calendar = null;
        comparisonHeaderTexts = null;
        comparisonTexts = null;
        playerHeaderTexts = null;
        statHeaderTexts = null;
        playerTexts = null;
        playerStatTexts = null;
        ResourceManager.freeResources();
    }
}
