package de.cm.osm.routing.natives;

/**
 * Finds the rules of one fromWayId in the rules file sorted by fromWayId.
 */
public class RuleFinder {

	private NativeCursor cursor;

	private int fromWayId;

	public RuleFinder(NativeCursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * The first rule of fromWayId, or null.
	 */
	public NativeRuleRecord findFirstRule(int fromWayId) {
		try {
			this.fromWayId = fromWayId;
			int first = -1;
			int startIdx = 0;
			int endIdx = cursor.getRecordCount() - 1;
			while (startIdx <= endIdx) {
				int curIdx = (startIdx + endIdx) / 2;
				NativeRuleRecord rule = (NativeRuleRecord) cursor.read(curIdx);
				if (rule.fromWayId < fromWayId) {
					startIdx = curIdx + 1;
				} else {
					if (rule.fromWayId == fromWayId) {
						first = curIdx;
					}
					endIdx = curIdx - 1;
				}
			}
			return first < 0 ? null : (NativeRuleRecord) cursor.read(first);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The rule after the one found last, while it has the same fromWayId, else null.
	 */
	public NativeRuleRecord findNextRule() {
		try {
			NativeRuleRecord rule = (NativeRuleRecord) cursor.read();
			return (null != rule && rule.fromWayId == fromWayId) ? rule : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
