/*
 * Reads and writes records through a RandomAccessFile, seeking to an absolute offset before every
 * transfer. open must run first: it opens the file read-only or read-write and passes the file's
 * current length to init. The byte-array open always throws, so this cursor can only be used on a
 * file.
 */
package de.cm.osm.routing.natives;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * A cursor on a file. Opened writable it keeps what the file holds and writes in place.
 */
public class NativeFileCursor extends NativeCursor {

	private RandomAccessFile file;

	@Override
	public void open(Class<? extends NativeRecord> recordClass, File file, boolean writable, int headerSize) throws Exception {
		// Mode "rw" creates a missing file and leaves existing bytes in place, so a writable
		// cursor overwrites rather than truncates.
		this.file = new RandomAccessFile(file, writable ? "rw" : "r");
		init(recordClass, headerSize, this.file.length());
	}

	@Override
	public void open(Class<? extends NativeRecord> recordClass, byte[] bytes, boolean writable, int headerSize) throws Exception {
		throw new UnsupportedOperationException("A file cursor needs a file, use NativeMemoryCursor");
	}

	@Override
	public byte[] readHeader() throws Exception {
		byte[] header = new byte[headerSize];
		// The header sits at offset 0; readFully throws EOFException if the file is shorter than
		// headerSize.
		file.seek(0);
		file.readFully(header);
		return header;
	}

	@Override
	public void writeHeader(byte[] header) throws Exception {
		file.seek(0);
		file.write(header);
	}

	@Override
	public void close() throws Exception {
		file.close();
	}

	@Override
	protected void readBytes(long offset, byte[] buffer) throws Exception {
		file.seek(offset);
		file.readFully(buffer);
	}

	@Override
	protected void writeBytes(long offset, byte[] buffer) throws Exception {
		file.seek(offset);
		file.write(buffer);
	}
}
