/*
 * Writes a one-font archive once for the class, starts the host MIDlet over it before each test,
 * and runs each test as the same-named static method of TextWrapperChecks inside the emulator.
 */
package com.ea.game;

import harness.ChunkArchive;
import harness.GameTest;
import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextWrapperTest extends GameTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    /** 11.v: the default font, chunks 2885 (image: its top-left pixel is the text colour) and 2886 (metrics: small plain). */
    @BeforeClass public static void font() throws Exception {
        // Seventy-one empty entries put indexes 69 and 70 at chunks 11*256+69 = 2885 and 2886.
        byte[][] entries = new byte[71][0];
        BufferedImage glyphs = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        glyphs.setRGB(0, 0, TextWrapperChecks.COLOR);
        entries[69] = ChunkArchive.png(glyphs);
        entries[70] = new byte[] { 0, 0 };
        ChunkArchive.write(TMP.getRoot(), 11, entries);
    }

    @Before public void start() throws Exception {
        startHost(TMP.getRoot());
    }

    /**
     * Each string must match a no-argument static method of TextWrapperChecks, since check finds
     * it by name.
     */
    @Test public void wrapsWordsAndBreaksAtBars() throws Exception { check("wrapsWordsAndBreaksAtBars"); }
    @Test public void keepsWrappedLastWordWhole() throws Exception { check("keepsWrappedLastWordWhole"); }
    @Test public void scrollsPages() throws Exception { check("scrollsPages"); }
    @Test public void boundsCoverTheLargestPage() throws Exception { check("boundsCoverTheLargestPage"); }
    @Test public void stopsAtThePageLimit() throws Exception { check("stopsAtThePageLimit"); }
}
