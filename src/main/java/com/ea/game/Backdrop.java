/*
 * Supplies ImageScreen with images loaded from lowercased PNG resources and paints a full-screen
 * black background sized by GameCanvas's screen dimensions.
 */
package com.ea.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageScreen;

final class Backdrop extends ImageScreen {
	Backdrop(int width, int height) {
		super(width, height);
	}

	public final Image loadImage(String name) {
		try {
			// A name such as "Title" resolves to "/title.png"; a failed read returns null instead
			// of passing the IOException on.
			return Image.createImage(GameCanvas.canvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(name.toLowerCase()).append(".png").toString()));
		} catch (IOException e) {
			return null;
		}
	}

	public final void paintBackground(Graphics graphics) {
		graphics.setColor(0xff000000);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
