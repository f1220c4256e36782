/*
 * Draws one glyph of a one-bit-per-pixel font. It finds the character's index by binary search in
 * charCodes and expands that glyph's row bit masks into ARGB pixels in pixelBuffer. It can then
 * pass them through OutlineFilter before drawing them with drawRGB. A one-entry cache of the last
 * character skips the search when the same character repeats. glyphSize is both the width and the
 * height of a glyph, and rows come from glyphRows16 or glyphRows32 as use16Bit selects.
 */
import javax.microedition.lcdui.Graphics;

final class BitmapFont {
	char[] charCodes;
	byte[] glyphBytes;
	boolean use16Bit;
	short[] glyphRows16;
	int[] glyphRows32;
	int glyphSize;
	private char lastChar;
	private int  lastIndex;
	int[] pixelBuffer;
	boolean antiAliased;
	byte glyphHeight;
	boolean loaded = false;
	
	public final void drawChar(Graphics g, char c, int x, int y, int style, int outlineDir) {
		if (!loaded) { return; }
		
		final int glyphIndex;
		int code;
		
        // The cache also holds misses, so a repeated unknown character returns at the negative
        // index without searching again.
        if (c == lastChar)
        {
		  glyphIndex = lastIndex;
		}
		else
		{
		  char[] codes = charCodes;
		  char key   = c;
		  int lo = 0;
		  int hi = codes.length - 1;
		  int found = -1;

		  // charCodes must be sorted in ascending order, and glyph i in the row tables must belong
		  // to charCodes[i].
		  while (lo <= hi) {
		     int i = (lo + hi) >> 1;
		     code = codes[i];

		     if (code < key) {
		       lo = i + 1;  // code too low, key must be in upper part
		     } else if (code > key) {
		       hi = i - 1;  // code too high, key must be in lower part
		     } else {
		       found = i;  // Found: index of char is i
		       break;
		     }
     	  }
         glyphIndex = found >= 0 ? found : -(lo + 1);  // not found: -(insertion point + 1)
		}
        
        lastChar = c;
        lastIndex = glyphIndex;
        
		if (glyphIndex < 0) { return; }
		
		// Glyph g owns rows g*glyphSize up to g*glyphSize+glyphSize-1; with size 12, glyph 3 uses
		// rows 36 to 47.
		final int glyphAddr = glyphIndex * glyphSize;
		
		try 
		{
			// Shadow is disabled
			final int shadowRadius = 0;
			int addr = 0;
			// Alpha is forced opaque so that drawRGB with alpha processing shows set bits and
			// leaves cleared pixels (0) transparent.
			final int color = g.getColor() | 0xFF000000;
			
			for (int glyphRow=glyphAddr; glyphRow < glyphAddr+glyphSize; glyphRow++) 
			{
				int rowFlags = use16Bit ? glyphRows16[glyphRow] : glyphRows32[glyphRow];
				for (int col=0; col < glyphSize; col++) {
					// Bit col of the row mask controls column col, with the lowest bit leftmost;
					// pixelBuffer needs at least glyphSize*glyphSize entries.
					pixelBuffer[addr+col] = (rowFlags & (1<<col))!=0 ? color : 0x00000000;
				}
				addr += glyphSize;
			}
			
			int glyphPixels[] = pixelBuffer;
			int pixelStride = glyphSize;
			
			// Shadow filter
			
			if (shadowRadius > 0) 
			{
				ShadowFilter.applyShadow(pixelBuffer, glyphSize, glyphSize, color, shadowRadius);
			}
			
			// Outline filter
			
			if (outlineDir > -1) 
			{
				OutlineFilter.applyOutline(pixelBuffer, glyphSize, outlineDir);
				glyphPixels = OutlineFilter.buffer;
				pixelStride = OutlineFilter.stride;
			}
			
			// With an outline the pixels come from OutlineFilter's buffer, whose stride is
			// glyphSize+2, so the drawn square is two pixels wider and taller but still starts at
			// x,y.
			g.drawRGB(glyphPixels, 0, pixelStride, x, y, pixelStride, pixelStride, true);
		} 
		catch (Exception e) 
		{
		}
		return;
	}
	
}
