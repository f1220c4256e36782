/**
 * Reads big-endian values in order from a byte array through one moving position: readInt joins
 * four unsigned bytes from high to low and readChar joins two.
 */
public final class ByteReader {
	
	private int   position;
	         byte[]  data;
	
	
	public ByteReader(byte[] buf) {
		data     = buf;
		position = 0;
	}

	public final int readUnsignedByte() {
		return ((int) data[position++]) & 0xFF;
	}

	public final int readInt() {
		return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
	}

	public final char readChar() {
		return (char) ((readUnsignedByte() << 8) | readUnsignedByte());
	}

	
}
