/*
 * Each test hands the inherited check the name of a ClipPainterChecks method, and the pixel checks
 * themselves live in that method; startHost runs before every test.
 */
package com.ea.game;

import harness.GameTest;
import org.junit.Before;
import org.junit.Test;

public class ClipPainterTest extends GameTest {
    @Before public void start() throws Exception {
        startHost();
    }

    /**
     * Each string names a static method of ClipPainterChecks, so renaming one there means changing
     * the string here too.
     */
    @Test public void fillRectClipsToScreenAndClip() throws Exception { check("fillRectClipsToScreenAndClip"); }
    @Test public void translateOffsetsDrawing() throws Exception { check("translateOffsetsDrawing"); }
    @Test public void drawImageRegionClipsAtEdges() throws Exception { check("drawImageRegionClipsAtEdges"); }
    @Test public void popClipRestoresPushedClip() throws Exception { check("popClipRestoresPushedClip"); }
}
