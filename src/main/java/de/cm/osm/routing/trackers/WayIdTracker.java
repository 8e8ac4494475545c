package de.cm.osm.routing.trackers;

/**
 * Hands out topology way ids: serial | pid << 28, serials from 1.
 */
public class WayIdTracker {

	private int pid;

	private int serialId;

	public WayIdTracker(int pid) {
		this.pid = pid;
	}

	public int nextWayId() {
		return ++serialId | (pid << 28);
	}
}
