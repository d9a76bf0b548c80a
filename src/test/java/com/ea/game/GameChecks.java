package com.ea.game;

/** Checks several tests share; they run inside the emulator (see harness.GameTest). */
final class GameChecks {
    static Boolean music() {
        // The result is boxed so the test side can receive it as an object.
        return GameCanvas.isMusicPlaying() ? Boolean.TRUE : Boolean.FALSE;
    }
}
