/*
 * Paints a splash screen: a large bold title centred on white, its characters drawn two at a time
 * in alternating blue and red.
 */
package com.zallavio.ataxx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SplashCanvas extends Canvas {

	private String title;
	private Font font;

	SplashCanvas() {

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        title = "m A T A X X";
	}

	protected final void paint(Graphics g) {

		int titleX, titleY;

        titleX = (getWidth()-font.stringWidth(title))/2;
        titleY = (getHeight()-font.getHeight())/2;

        // A title wider or taller than the screen starts at the edge instead of off screen.
        if(titleX < 0) titleX = 0;
        if(titleY < 0) titleY = 0;

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x0000ff);
        g.setFont(font);

        for(int i=0; i<title.length(); i = i+2) {

        	// For the 11-character title, i runs 0, 2, …, 10 and the last draw takes 1 character.
        	// Each pair's x is the width of the text before it.
        	g.drawSubstring(title, i, Math.min(2, title.length()-i),
			titleX + font.substringWidth(title, 0, i), titleY, Graphics.LEFT
			| Graphics.TOP);

        	g.setColor(g.getColor() == 0x0000ff ? 0xff0000 : 0x0000ff);
       }
	}
}
