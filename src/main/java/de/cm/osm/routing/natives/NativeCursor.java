package de.cm.osm.routing.natives;

import java.io.File;

/**
 * Positioned access to the fixed-size records behind a header. The position counts records from
 * 0; read() and write() work at the position and then advance it. Cursors compare by their last
 * read record, for merging several sorted runs.
 */
public abstract class NativeCursor implements Comparable<NativeCursor> {

	protected int headerSize;

	private NativeRecord record;

	private byte[] recordBuffer;

	private int recordSize;

	private int recordCount;

	private int position;

	private int mark;

	private NativeRecord lastRead;

	public abstract void open(Class<? extends NativeRecord> recordClass, File file, boolean writable, int headerSize) throws Exception;

	public abstract void open(Class<? extends NativeRecord> recordClass, byte[] bytes, boolean writable, int headerSize) throws Exception;

	public abstract byte[] readHeader() throws Exception;

	public abstract void writeHeader(byte[] header) throws Exception;

	public abstract void close() throws Exception;

	protected abstract void readBytes(long offset, byte[] buffer) throws Exception;

	protected abstract void writeBytes(long offset, byte[] buffer) throws Exception;

	/**
	 * Called by open with the length of what is behind the cursor, header included.
	 */
	protected void init(Class<? extends NativeRecord> recordClass, int headerSize, long length) throws Exception {
		this.record = recordClass.getDeclaredConstructor().newInstance();
		this.recordSize = record.getRecordSizeInBytes();
		this.recordBuffer = new byte[recordSize];
		this.headerSize = headerSize;
		this.recordCount = (int) (Math.max(0, length - headerSize) / recordSize);
		this.position = 0;
	}

	/**
	 * The record at the position, or null behind the last one. The same object is filled again by
	 * the next read.
	 */
	public NativeRecord read() throws Exception {
		if (position >= recordCount) {
			return null;
		}
		readBytes(headerSize + (long) position * recordSize, recordBuffer);
		position++;
		lastRead = record.read(recordBuffer, 0);
		return lastRead;
	}

	public NativeRecord read(int idx) throws Exception {
		position = idx;
		return read();
	}

	public void write(NativeRecord rec) throws Exception {
		rec.write(recordBuffer, 0);
		writeBytes(headerSize + (long) position * recordSize, recordBuffer);
		if (++position > recordCount) {
			recordCount = position;
		}
	}

	public void moveBack() {
		position--;
	}

	public void markSet() {
		mark = position;
	}

	public void markReset() {
		position = mark;
	}

	public NativeRecord getLastRead() {
		return lastRead;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public boolean isEof() {
		return position >= recordCount;
	}

	@Override
	public int compareTo(NativeCursor other) {
		return lastRead.compareTo(other.lastRead);
	}
}
