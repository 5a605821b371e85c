/*
 * Renders text from bitmap glyph strips. load reads two character sets, each with a PNG strip and
 * a binary metrics resource, and turns the glyph widths into running x offsets into the strip.
 * drawString and getStringWidth both upper-case the text and look each character up in the sets in
 * order. Both advance by glyph width plus charGap plus letterSpacing, and a space advances by the
 * first glyph's width plus letterSpacing. drawString draws a glyph by clipping to its cell,
 * drawing the whole strip shifted left, then restoring the caller's clip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
	private int maxGlyphWidth = 0;
	
	private Image[] glyphImages; //bitmap font images for each char set
	
	/**
	 * Each row is a prefix sum of the widths with numGlyphs+1 entries, so entry i is glyph i's x
	 * position in the strip and the last entry is the total strip width.
	 */
	private int[][] glyphOffsets; //horizontal offset for each glyph
	private byte[][] glyphWidths; //individual glyph width
	private int letterSpacing = 0; //space between glyphs
	
	private String[] charSets;
	public static boolean loaded = false;
	private int charGap = 0;

	private BitmapFont() {
	}

	/**
	 * A missing or short metrics resource is swallowed by the inner catch and leaves that set's
	 * charSets entry null, so lookups skip it; null is returned only when an exception reaches the
	 * outer catch and set 0 has no image.
	 */
	public static BitmapFont load(MIDlet midlet, String pathname, int colorMask, int newCharGap) {
		BitmapFont f = new BitmapFont();
		f.charGap = newCharGap;
		try {
			f.charSets = new String[2];
			f.glyphImages = new Image[f.charSets.length];
			f.glyphOffsets = new int[f.charSets.length][];
			f.glyphWidths = new byte[f.charSets.length][];
			for (int font = 0;font < f.charSets.length;font++) {
				f.glyphImages[font] = Image.createImage(new StringBuffer().append(pathname).append("_").append(font).append(".png").toString());
				DataInputStream inputStream = null;
				StringBuffer charSet = new StringBuffer();
				inputStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append(pathname).append("_").append(font).toString()));
				try {
					// The count is a signed byte, so a set holds at most 127 glyphs.
					byte numGlyphs = inputStream.readByte();
					if (font == 0) f.letterSpacing = inputStream.readByte(); // Only the first set is used
					else inputStream.readByte(); // Skip.
					f.glyphOffsets[font] = new int[numGlyphs + 1];
					f.glyphWidths[font] = new byte[numGlyphs + 1];
					for (int i = 0; i < numGlyphs; i++) {
						charSet.append(inputStream.readUTF());
						f.glyphWidths[font][i] = inputStream.readByte();
						if (f.maxGlyphWidth < f.glyphWidths[font][i]) f.maxGlyphWidth = f.glyphWidths[font][i];
						// Example: widths 5 and 7 give offsets 0, 5 and 12.
						f.glyphOffsets[font][i + 1] = f.glyphOffsets[font][i] + f.glyphWidths[font][i];
					}
				
					inputStream.close();
					f.charSets[font] = charSet.toString();
				}
				catch (Exception e) {
				}
			}
		}
		catch (Exception e) {
			if (f.glyphImages == null || f.glyphImages[0] == null) f = null;
		}
		return f;
	}
	
	//draw object interface
	final public void drawString(Graphics g, String str, int x, int y, int a) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		//horizontal anchors
		if ((a & Graphics.HCENTER) == Graphics.HCENTER) {
			// Example: a 40 pixel wide string moves x left by 20.
			x -= getStringWidth(str) >> 1; // Div 2.
		}
		if ((a & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= getStringWidth(str);
		}
		
		//vertical anchors
		if ((a & Graphics.BASELINE) == Graphics.BASELINE || (a & Graphics.VCENTER) == Graphics.VCENTER) {
			// BASELINE is handled like VCENTER and moves y up by half the font height.
			y -= (getHeight() >> 1); // Div 2.
		}
		if ((a & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= getHeight();
		}

		// i keeps the result of the last indexOf, so after the set loop -1 means no loaded set
		// holds the character.
		int i = -1;
		int textPos = x;
		str = str.toUpperCase(); 
		for (int pos = 0; pos < str.length(); pos++) {
			if (str.charAt(pos) != ' ') {
				for (int ch = 0;ch < charSets.length;ch++) {
					if (charSets[ch] != null) {
						if ((i = charSets[ch].indexOf(str.charAt(pos))) != -1) {
							// clipRect intersects with the current clip, so the glyph is limited
							// to its own width and to the caller's clip; this is why the clip is
							// restored after each character.
							g.clipRect(textPos, y, glyphWidths[ch][i], glyphImages[ch].getHeight()); // Clip to the glyph's cell in the strip, within the caller's clip.
							// Shifting the strip left by the glyph's offset puts that glyph's cell
							// at textPos.
							g.drawImage(glyphImages[ch], textPos - glyphOffsets[ch][i], y, Graphics.LEFT | Graphics.TOP);
							textPos += glyphWidths[ch][i] + charGap + letterSpacing;
							break;
						}
					}
				}
				g.setClip(clipX, clipY, clipW, clipH); // Restore the original clip.
				if (i == -1) {
					System.out.println(new StringBuffer().append("Not_found: ").append(str.charAt(pos)).toString());
				}
			} else {
				// A space uses glyph 0 of set 0 and adds no charGap, unlike other characters.
				textPos += glyphWidths[0][0] + letterSpacing;
			}
		}
	}

	//return height of the font
	final public int getHeight() {
		return glyphImages[0].getHeight();
	}

	//return width of the string using current font
	final public int getStringWidth(String str) { 
		// This matches drawString's advance, including the gap after the last glyph, and
		// characters not found add nothing. Example: glyphs 5 and 6 wide with charGap 1 and
		// letterSpacing 1 give 14.
		int w = 0;
		int i = 0;
		
		str = str.toUpperCase(); 

		for (int pos = 0; pos < str.length(); pos++) {
			if (str.charAt(pos) != ' ') {
				for (int ch = 0;ch < charSets.length;ch++) {
					if (charSets[ch] != null) {
						if ((i = charSets[ch].indexOf(str.charAt(pos))) != -1) {
							w += glyphWidths[ch][i] + charGap + letterSpacing;
							break;
						}
					}
				}
			} else {
				w += glyphWidths[0][0] + letterSpacing;
			}
		}
		return w;
	}
}
