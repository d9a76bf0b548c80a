package com.ea.game;

/** Runs inside the emulator (see MenusTest). */
final class MenusChecks {
    /** The game options by the indices the match reads: difficulty 1, rules 2, tips 11, vibration 3, labels 4, shot meter 5. */
    static String gameOptions() {
        // The order of the indices sets the order in the returned string, so tips (11) comes
        // third, e.g. "1 1 1 1 0 1".
        int[] index = {1, 2, 11, 3, 4, 5};
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < index.length; i++) {
            // A single space goes between values and none before the first, so the tests can
            // compare whole strings.
            s.append(i == 0 ? "" : " ").append(GameCanvas.getSetting(index[i]));
        }
        return s.toString();
    }

    /** The match has loaded and started (BattleScreen.startMatch ran). */
    static Boolean matchStarted() {
        // Both must hold: a session that exists but is not yet active does not count as started.
        return new Boolean(GameCanvas.getSession() != null && BattleScreen.isSessionActive());
    }

    static Integer difficulty() {
        return new Integer(BattleScreen.getDifficulty());
    }

    /** The main menu without wrap-around and its last two items not selectable: down from the item above them. Returns
     *  how far the focus moved. */
    static Integer downOverUnselectableItems() throws Exception {
        // Holds the GameCanvas class lock while the menu is changed and moved, so code that locks
        // on the same class cannot interleave.
        synchronized (GameCanvas.class) {
            // mainPanel and itemCount are reached by reflection; the null receiver means mainPanel
            // is a static field.
            java.lang.reflect.Field f = GameStateMachine.class.getDeclaredField("mainPanel");
            f.setAccessible(true);
            MenuList menu = (MenuList) f.get(null);
            f = MenuList.class.getDeclaredField("itemCount");
            f.setAccessible(true);
            // Needs at least three items, or the focus index set below goes negative.
            int last = f.getInt(menu) - 1;
            menu.setWrapping(false, true);
            for (int i = last - 1; i <= last; i++) {
                // Per the method's comment, clearing bit 3 of each item's seventh int makes it
                // unselectable; every item takes seven ints.
                menu.itemData[i * 7 + 6] = ResourceManager.setBit(menu.itemData[i * 7 + 6], 3, false);
            }
            menu.focusIndex = last - 2;
            menu.handleAction(1);
            // 0 means the focus stayed on the item above the unselectable ones.
            return new Integer(menu.focusIndex - (last - 2));
        }
    }
}
