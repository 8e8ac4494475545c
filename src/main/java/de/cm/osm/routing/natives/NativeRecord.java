package de.cm.osm.routing.natives;

/**
 * A fixed-size record of a native file, ordered for sorting.
 */
public interface NativeRecord extends Comparable<NativeRecord> {

	short getRecordSizeInBytes();

	NativeRecord copy();

	/**
	 * Fills this record from the buffer and returns it.
	 */
	NativeRecord read(byte[] buffer, int offset);

	void write(byte[] buffer, int offset) throws Exception;
}
