/*
 * Canvas that paints a white screen with "Loading..." in black; showNotify requests a repaint and
 * waits for it through serviceRepaints, so the message is drawn as soon as the canvas is shown.
 */
package com.ea.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class LoadingScreen extends Canvas {
	public final void showNotify() {
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0);
		graphics.drawString("Loading...", this.getWidth() / 2, this.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
