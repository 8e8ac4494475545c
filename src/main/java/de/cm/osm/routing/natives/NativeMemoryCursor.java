/*
 * Serves records from one byte array held in memory. Opening with a file loads the whole file and
 * hands the array to the array open, which keeps the array and passes its length to init. Reads
 * and writes copy between that array and the caller's buffer at the given offset.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.util.Arrays;

/**
 * A cursor on bytes in memory: a whole file loaded at open, or a given array. Writes change only
 * the array, which does not grow.
 */
public class NativeMemoryCursor extends NativeCursor {

	private byte[] bytes;

	@Override
	public void open(Class<? extends NativeRecord> recordClass, File file, boolean writable, int headerSize) throws Exception {
		open(recordClass, Utils.loadFileIntoByteArray(file), writable, headerSize);
	}

	@Override
	public void open(Class<? extends NativeRecord> recordClass, byte[] bytes, boolean writable, int headerSize) throws Exception {
		// The array itself is kept, not copied, so writes show up in the caller's array.
		this.bytes = bytes;
		init(recordClass, headerSize, bytes.length);
	}

	@Override
	public byte[] readHeader() throws Exception {
		// Copies the first headerSize bytes; Arrays.copyOf pads an array shorter than that with
		// zeros.
		return Arrays.copyOf(bytes, headerSize);
	}

	@Override
	public void writeHeader(byte[] header) throws Exception {
		System.arraycopy(header, 0, bytes, 0, header.length);
	}

	@Override
	public void close() throws Exception {
		// After close the array is gone, so any later read or write throws NullPointerException.
		bytes = null;
	}

	@Override
	protected void readBytes(long offset, byte[] buffer) throws Exception {
		// Arrays are indexed by int, so the long offset is cast; an offset past the end throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(bytes, (int) offset, buffer, 0, buffer.length);
	}

	@Override
	protected void writeBytes(long offset, byte[] buffer) throws Exception {
		System.arraycopy(buffer, 0, bytes, (int) offset, buffer.length);
	}
}
