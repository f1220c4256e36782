/**
 * Draws a one-pixel outline around the non-zero pixels of a square ARGB image. The result goes
 * into a shared static buffer with side size+2, which callers read through buffer and stride. dir
 * 4 marks all four edge neighbours, dirs 0 to 3 each mark one diagonal neighbour, and any other
 * value only copies. The buffer is reallocated only when size changes, but it is cleared on every
 * call.
 */
final class OutlineFilter {
	
    private static int outlineColor = 0xFF000000;
    
    static int stride;
	static int[] buffer;
    
    public static void applyOutline(int[] src, int size, int dir) {
        if (buffer == null || stride != size + 2) {
        	stride = size + 2;
        	buffer = new int[stride * stride];
        }
        // Clear buffer
        for (int i=0; i < buffer.length; i++) {
        	buffer[i] = 0x00000000;
        }
        int spos = 0;
        // The copy starts at (1,1) so the image sits inside a one-pixel border, which keeps every
        // neighbour offset inside the buffer.
        int dpos = stride + 1;
        for (int y=0; y < size; y++) {
        	for (int x=0; x < size; x++) {
        		// Copy each set pixel into the buffer
        		if (src[spos + x] != 0x00000000) {
    				// The copy is unconditional, so a glyph pixel replaces an outline pixel
    				// written earlier by a neighbour.
    				buffer[dpos + x] = src[spos + x];
    				// Outline it
            		if (dir == 4) {
	    				outlinePixel(dpos + x - 1);
	    				outlinePixel(dpos + x + 1);
	    				outlinePixel(dpos + x - stride);
	    				outlinePixel(dpos + x + stride);
            		} 
            		else if (dir == 0) {
    					outlinePixel(dpos + x + stride + 1);
            		} 
            		else if (dir == 1) {
    					outlinePixel(dpos + x + stride - 1);
            		} 
            		else if (dir == 2) {
    	    			outlinePixel(dpos + x - stride - 1);
            		} 
            		else if (dir == 3) {
    					outlinePixel(dpos + x - stride + 1);
            		}
        		}
        	}
            spos += size;
            dpos += stride;
        }
    }

    private static void outlinePixel(int dst) {
        // Only cells with zero alpha are filled, so an outline never covers a glyph pixel that is
        // already copied.
        if ((buffer[dst] & 0xFF000000) == 0) {
            buffer[dst] =   outlineColor;
        }
    }
    
    
    static void setOutlineColor(int rgb) {
    	outlineColor = rgb;
    }
    
}
