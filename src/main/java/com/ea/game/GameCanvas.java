package com.ea.game;

/**
 * The game's canvas. For now it only holds what the lower layer reads; it grows into the canvas that runs
 * the game loop as the rest of the game comes into the build.
 */
final class GameCanvas {

    // the canvas the game draws on and takes its keys from
    static Object canvas;
}
