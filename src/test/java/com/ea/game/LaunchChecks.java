package com.ea.game;

/** Runs inside the emulator (see LaunchTest). */
final class LaunchChecks {
    /** The first main menu item as the user reads it (text of the chosen language). */
    static String firstItem() {
        // Text 145 follows the chosen language, so after the second language the test expects its
        // wording.
        return GameCanvas.getText(145).toString();
    }

    /** Sound on and the menu music playing, as after answering Yes (that path is tested by LaunchTest's first launch). */
    static void soundOn() {
        // Setting 6 is sound: 1 is on, and LaunchTest reads 0 after answering No.
        GameCanvas.setSetting(6, 1);
        GameCanvas.playMusic();
    }

    /** A fault for the game loop: the next key it takes throws (mapKey asks the canvas for the game action). */
    static void breakLoop() {
        GameCanvas.canvas = null;
    }
}
