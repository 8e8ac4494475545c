/*
 * Holds one directed way as a fixed 21-byte record, which the native writer and builder read and
 * write through Bits. Records sort by source id first and then by cost, which both the priority
 * queues and the vertex grouping in the builder depend on.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Bits;

public class NativeWayRecord implements NativeRecord {

	public int wayId;

	public int sourceId;

	public float cost;

	public int zeroOne;

	public int targetWayIdx;

	public byte ruleBits;
	
	/**
	 * Must match the byte layout in read and write, and is used to size the buffers in
	 * NativeWriter.
	 */
	public static final short RECORD_SIZE = 21;

	@Override
	public short getRecordSizeInBytes() {
		// id 4 + source 4 + cost 4 + zeroOne 4 + targetWy 4 + ruleBits 1
		return RECORD_SIZE;
	}

	public NativeWayRecord() {
	}

	public NativeWayRecord(int wayId, int sourceId, int targetId, float cost, int zeroOne,
			int targetWayIdx, byte ruleBits) {
		this.wayId = wayId;
		this.sourceId= sourceId;
		this.cost = cost;
		this.zeroOne = zeroOne;
		this.targetWayIdx = targetWayIdx;
		this.ruleBits = ruleBits;
	}

	@Override
	public NativeRecord copy() {
		// Copies every field so that a queued record is not changed when the cursor reuses its
		// record object.
		NativeWayRecord b = new NativeWayRecord();
		b.wayId = this.wayId;
		b.sourceId = this.sourceId;
		b.cost = this.cost;
		b.zeroOne = this.zeroOne;
		b.targetWayIdx = this.targetWayIdx;
		b.ruleBits = this.ruleBits;
		return b;
	}

	/**
	 * Sort by SourceId:asc and Cost:asc
	 */
	@Override
	public int compareTo(NativeRecord other) {
		// Two records with equal source id and equal cost compare as 0, so their relative order in
		// the queue is not fixed.
		NativeWayRecord that = (NativeWayRecord) other;
		if (this.sourceId > that.sourceId) {
			return +1;
		}
		if (this.sourceId < that.sourceId) {
			return -1;
		}
		if (this.cost > that.cost) {
			return +1; // compare costs
		}
		if (this.cost < that.cost) {
			return -1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return new StringBuffer() //
				.append("W").append(wayId)//
				.append("  S").append(sourceId)//
				.append(" -> TW1[").append(targetWayIdx).append("]")//
				.append(" $").append(cost)//
				.toString();
	}

	@Override
	public NativeRecord read(byte[] buffer, int offset) {
		// Fields are read in the same order and at the same offsets as write uses: five 4-byte
		// values, then one byte at offset 20.
		wayId = Bits.getInt(buffer, offset);
		offset += 4;
		sourceId = Bits.getInt(buffer, offset);
		offset += 4;
		cost = Bits.getFloat(buffer, offset);
		offset += 4;
		zeroOne = Bits.getInt(buffer, offset);
		offset += 4;
		targetWayIdx = Bits.getInt(buffer, offset);
		offset += 4;
		ruleBits = buffer[offset];
		return this;
	}

	@Override
	public void write(byte[] buffer, int offset) throws Exception {
		Bits.putInt(buffer, offset, wayId);
		offset += 4;
		Bits.putInt(buffer, offset, sourceId);
		offset += 4;
		Bits.putFloat(buffer, offset, cost);
		offset += 4;
		Bits.putInt(buffer, offset, zeroOne);		
		offset += 4;
		Bits.putInt(buffer, offset, targetWayIdx);
		offset += 4;
		buffer[offset] = ruleBits;
	}
	
}
