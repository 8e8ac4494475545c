package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;

/**
 * Turns the tags of one way into its routing attributes. Phase 1 calls onReset at each way, onTag
 * for each of its tags, then the getters.
 */
public interface TagResolver {

	void onInit(Config config);

	void onReset();

	void onTag(String k, String v);

	String getName();

	int getFlags();

	String getType();

	boolean isOneWay();

	boolean isValid();

	int getSpeed();

	int getPriority();

	boolean isAutoZug();
}
