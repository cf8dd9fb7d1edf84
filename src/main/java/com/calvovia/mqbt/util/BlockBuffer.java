/*
 * Views a StringBuffer as consecutive 16-char blocks, where each char carries one byte in its low
 * 8 bits. The length is read once at construction, so getBlockCount and getLastBlockSize don't
 * follow later changes to the buffer. getByte, setByte and getBlock read and write the buffer
 * directly, and the final block may be shorter than 16.
 */
package com.calvovia.mqbt.util;

/**
 * A facade over a {@link StringBuffer} that splits its content into blocks of {@link #BLOCK_SIZE}
 * bytes. Subclasses can redefine {@link #getBlock(int)}, e.g. for EBCDIC-encoded data.
 */
public class BlockBuffer {
	public static final int BLOCK_SIZE = 16;
	protected StringBuffer buffer;
	protected int dataLength;

	/**
	 * Leaves buffer null and dataLength 0, so a subclass using this constructor must keep its own
	 * storage.
	 */
	public BlockBuffer() {
	}

	public BlockBuffer(StringBuffer buff) {
		buffer = buff;
		dataLength = buffer.length();
	}

	public int getBlockCount() {
		// Rounds up: for 37 chars, 37/16 = 2 and 2*16 = 32 < 37, giving 3 blocks.
		int blocks = dataLength / BLOCK_SIZE;
		if (blocks * BLOCK_SIZE < dataLength) {
			blocks++;
		}
		return blocks;
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public int getLastBlockSize() {
		int ofs = (getBlockCount() - 1) * BLOCK_SIZE;
		if (dataLength - ofs == 0) {
			return BLOCK_SIZE;
		} else {
			return dataLength - ofs;
		}
	}

	public byte getByte(int blockIndex, int offset) {
		return (byte) buffer.charAt(blockIndex * BLOCK_SIZE + offset);
	}

	public void setByte(int blockIndex, int offset, byte value) {
		buffer.setCharAt(blockIndex * BLOCK_SIZE + offset, (char) value);
	}

	public byte[] getBlock(int blockIndex) {
		int blockSize = BLOCK_SIZE;
		if (blockIndex == getBlockCount() - 1) {
			blockSize = getLastBlockSize();
		}
		byte[] buf = new byte[blockSize];
		char[] cbuf = new char[blockSize];
		buffer.getChars(blockIndex * BLOCK_SIZE, blockIndex * BLOCK_SIZE + blockSize, cbuf, 0);
		for (int i = 0; i < blockSize; i++) {
			buf[i] = (byte) cbuf[i];
		}
		return buf;
	}
}
