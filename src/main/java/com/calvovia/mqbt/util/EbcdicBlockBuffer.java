/*
 * Works like BlockBuffer on its own text and length fields, which every overridden method reads in
 * place of the inherited buffer and dataLength. Block counting, sizes and raw byte access match
 * the parent with 16-char pages. getBlock, however, passes each char's low byte through
 * ebcdicTable and returns the table entries instead of the raw bytes.
 */
package com.calvovia.mqbt.util;

/**
 * A facade over a {@link BlockBuffer}, that additionally supports reading EBCDIC-encoded block of
 * data.
 */
public class EbcdicBlockBuffer extends BlockBuffer {

	/**
	 * Same value as BLOCK_SIZE, 16, so block positions match those of the parent.
	 */
	public static final int PAGE_SIZE = 16;
	/**
	 * Taken once in the constructor; chars appended to text later are not counted in the blocks.
	 */
	protected int length;
	protected StringBuffer text;

	/**
	 * The implicit super() runs the no-argument BlockBuffer constructor, so the inherited buffer
	 * stays null and every method here works on text instead.
	 */
	public EbcdicBlockBuffer(final StringBuffer text) {
		this.text = text;
		this.length = this.text.length();
	}

	@Override
	public int getBlockCount() {
		int blocks = length / PAGE_SIZE;
		if (blocks * PAGE_SIZE < length) {
			blocks++;
		}
		return blocks;
	}

	@Override
	public int getBlockSize() {
		return PAGE_SIZE;
	}

	@Override
	public int getLastBlockSize() {
		// For 37 chars the count is 3, ofs = 32 and the last block holds 5; for 32 chars ofs = 16
		// and the subtraction gives a full 16.
		int ofs = (getBlockCount() - 1) * PAGE_SIZE;
		if (length - ofs == 0) {
			return PAGE_SIZE;
		} else {
			return length - ofs;
		}
	}

	@Override
	public byte getByte(int blockIndex, int offset) {
		// The cast keeps the low 8 bits without any table lookup, so getByte returns raw data
		// while getBlock returns translated bytes.
		return (byte) text.charAt(blockIndex * PAGE_SIZE + offset);
	}

	@Override
	public void setByte(int blockIndex, int offset, byte value) {
		// A negative byte widens to a char from 0xFF80 to 0xFFFF; the mask in getBlock and the
		// cast in getByte both recover the original 8 bits.
		text.setCharAt(blockIndex * PAGE_SIZE + offset, (char) value);
	}

	@Override
	public byte[] getBlock(int blockIndex) {
		int blockSize = PAGE_SIZE;
		// Only the final block may be short; any other index reads a full 16 chars.
		if (blockIndex == getBlockCount() - 1) {
			blockSize = getLastBlockSize();
		}
		byte[] buf = new byte[blockSize];
		char[] cbuf = new char[blockSize];
		// Copies from position blockIndex*16, so block 2 covers chars 32 to 47.
		text.getChars(blockIndex * PAGE_SIZE, blockIndex * PAGE_SIZE + blockSize, cbuf, 0);

		int i = 0;
		int j = 0;

		for (i = 0; i < blockSize; i++) {
			// only the low byte of each char is looked up in the table
			j = cbuf[i] & 0xff;

			// The table holds 256 entries, so every masked index from 0 to 255 falls inside it.
			buf[i] = ebcdicTable[j];
		}
		return buf;
	}

	/**
	 * Static EBCDIC table implementation, to convert a byte value into a printable ascii character
	 * (or '.' if no ascii value exists).
	 */
	public static final byte[] ebcdicTable = {
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x0a, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x20, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x63, (byte) 0x2e, (byte) 0x3c, (byte) 0x28, (byte) 0x2b, (byte) 0x7c,
			(byte) 0x26, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x21, (byte) 0x24, (byte) 0x2a, (byte) 0x29, (byte) 0x3b, (byte) 0x5e,
			(byte) 0x2d, (byte) 0x2f, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x7c, (byte) 0x2c, (byte) 0x25, (byte) 0x5f, (byte) 0x3e, (byte) 0x3f,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x60, (byte) 0x3a, (byte) 0x23, (byte) 0x40, (byte) 0x27, (byte) 0x3d, (byte) 0x22,
			(byte) 0x2e, (byte) 0x61, (byte) 0x62, (byte) 0x63, (byte) 0x64, (byte) 0x65, (byte) 0x66, (byte) 0x67,
			(byte) 0x68, (byte) 0x69, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x6a, (byte) 0x6b, (byte) 0x6c, (byte) 0x6d, (byte) 0x6e, (byte) 0x6f, (byte) 0x70,
			(byte) 0x71, (byte) 0x72, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x7e, (byte) 0x73, (byte) 0x74, (byte) 0x75, (byte) 0x76, (byte) 0x77, (byte) 0x78,
			(byte) 0x79, (byte) 0x7a, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x5b, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x5d, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x7b, (byte) 0x41, (byte) 0x42, (byte) 0x43, (byte) 0x44, (byte) 0x45, (byte) 0x46, (byte) 0x47,
			(byte) 0x48, (byte) 0x49, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x7d, (byte) 0x4a, (byte) 0x4b, (byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f, (byte) 0x50,
			(byte) 0x51, (byte) 0x52, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x5c, (byte) 0x2e, (byte) 0x53, (byte) 0x54, (byte) 0x55, (byte) 0x56, (byte) 0x57, (byte) 0x58,
			(byte) 0x59, (byte) 0x5a, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e,
			(byte) 0x30, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37,
			(byte) 0x38, (byte) 0x39, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, (byte) 0x2e, };
}
