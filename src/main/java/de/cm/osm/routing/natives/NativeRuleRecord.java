/*
 * Holds one turn rule and maps it to 9 big-endian bytes through Bits: fromWayId at offset 0,
 * toWayId at 4 and the type byte at 8. compareTo orders rules by fromWayId, then toWayId.
 * RuleFinder's binary search on fromWayId relies on this order.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Bits;

/**
 * A resolved turn restriction: 9 bytes, fromWayId, toWayId and the type bits.
 */
public class NativeRuleRecord implements NativeRecord {

	public int fromWayId;

	public int toWayId;

	public byte type;

	public static final short RECORD_SIZE = 9;

	@Override
	public short getRecordSizeInBytes() {
		return RECORD_SIZE;
	}

	@Override
	public NativeRecord copy() {
		NativeRuleRecord b = new NativeRuleRecord();
		b.fromWayId = this.fromWayId;
		b.toWayId = this.toWayId;
		b.type = this.type;
		return b;
	}

	/**
	 * Sort by FromWayId:asc and ToWayId:asc
	 */
	@Override
	public int compareTo(NativeRecord other) {
		// Comparing with any other record type throws ClassCastException.
		NativeRuleRecord that = (NativeRuleRecord) other;
		if (this.fromWayId != that.fromWayId) {
			// Uses a comparison instead of subtraction, so ids of opposite sign that lie far apart
			// still order correctly.
			return this.fromWayId > that.fromWayId ? +1 : -1;
		}
		return Integer.compare(this.toWayId, that.toWayId);
	}

	@Override
	public String toString() {
		return "R" + fromWayId + " -> " + toWayId + " #" + type;
	}

	@Override
	public NativeRecord read(byte[] buffer, int offset) {
		fromWayId = Bits.getInt(buffer, offset);
		toWayId = Bits.getInt(buffer, offset + 4);
		type = buffer[offset + 8];
		// Returns this same instance rather than a new one; copy gives an independent record.
		return this;
	}

	@Override
	public void write(byte[] buffer, int offset) throws Exception {
		Bits.putInt(buffer, offset, fromWayId);
		Bits.putInt(buffer, offset + 4, toWayId);
		buffer[offset + 8] = type;
	}
}
