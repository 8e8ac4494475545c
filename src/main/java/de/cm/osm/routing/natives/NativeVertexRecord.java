/*
 * Holds one vertex as 10 big-endian bytes: vertexId as an int at offset 0, count as a short at 4
 * and wayIdx as an int at 6. Records compare by vertexId alone, so two records with the same id
 * compare equal whatever their count and wayIdx.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Bits;

/**
 * One vertex of the sorted ways: 10 bytes, its id, how many ways leave it and the index of the
 * first of them.
 */
public class NativeVertexRecord implements NativeRecord {

	public int vertexId;

	public short count;

	public int wayIdx;

	public static final short RECORD_SIZE = 10;

	/**
	 * Gives an empty record for read to fill.
	 */
	public NativeVertexRecord() {
	}

	public NativeVertexRecord(int vertexId, short count, int wayIdx) {
		this.vertexId = vertexId;
		this.count = count;
		this.wayIdx = wayIdx;
	}

	@Override
	public short getRecordSizeInBytes() {
		return RECORD_SIZE;
	}

	@Override
	public NativeRecord copy() {
		return new NativeVertexRecord(vertexId, count, wayIdx);
	}

	@Override
	public int compareTo(NativeRecord other) {
		return Integer.compare(this.vertexId, ((NativeVertexRecord) other).vertexId);
	}

	@Override
	public NativeRecord read(byte[] buffer, int offset) {
		vertexId = Bits.getInt(buffer, offset);
		// count takes two bytes, so wayIdx starts at offset 6 rather than 8.
		count = Bits.getShort(buffer, offset + 4);
		wayIdx = Bits.getInt(buffer, offset + 6);
		return this;
	}

	@Override
	public void write(byte[] buffer, int offset) throws Exception {
		Bits.putInt(buffer, offset, vertexId);
		Bits.putShort(buffer, offset + 4, count);
		Bits.putInt(buffer, offset + 6, wayIdx);
	}
}
