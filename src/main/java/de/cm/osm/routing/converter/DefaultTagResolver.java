/*
 * Turns the tags of one OSM way into a routing type, a name, a speed, a priority, a one-way state
 * and a bit mask of allowed traffic kinds. onInit fills a lookup table from configuration
 * properties and reads an optional mask. For each way, onReset clears the state, onTag is called
 * once per tag, and the getters read the result after all tags are seen. A way is valid only when
 * one of its tags matched the table and its final flags share a bit with the mask.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;

import java.util.HashMap;
import java.util.Map;

public class DefaultTagResolver implements TagResolver {
	
	/**
	 * These are single-bit flags combined with OR, so a mask such as "car|bike" becomes 1|2 = 3.
	 */
	public static final int WAY_TYPEFLAG_CAR = 1;
	public static final int WAY_TYPEFLAG_BIKE = 2;
	public static final int WAY_TYPEFLAG_FOOT = 4;
	public static final int WAY_TYPEFLAG_RAIL = 8;
	public static final int WAY_TYPEFLAG_FERRY = 16;

	/**
	 * The three access fields hold the flags from the matched type, the flags granted by access
	 * tags and the flags removed by access tags. getFlags combines them so that denial wins over
	 * both of the others.
	 */
	protected int accessDefaultFlags;
	protected int accessAllowedFlags;
	protected int accessDeniedFlags;
	protected int finalValidFlags;
	protected String name;
	protected String type;
	protected boolean oneWay;
	protected int speed;
	protected int priority;
	
	/**
	 * Maps "key.value" to {type, speed, priority, flags}; it is filled in onInit.
	 */
	private Map<String,Object[]> typeTable = new HashMap<String,Object[]>();

	//==============================================//
	// Helpers
	//==============================================//
	
	@Override
	public void onInit(Config config) {
		String prefix = config.getTagResolverName();
		int len = prefix.length();
		// Every property whose key starts with the resolver name registers a type. The name and
		// the one separator character after it are cut off, so with name "r" the key
		// "r.highway.primary" registers "highway.primary".
		for( Map.Entry<Object,Object> en : config.getProps().entrySet() ) {
			String k = (String)en.getKey();
			String v = (String)en.getValue();
			if( k.startsWith(prefix) ) {
				registerType(k.substring(len+1).trim(), v);
			}
		}
		// -1 has all bits set, so without a mask any non-zero flag set passes isValid.
		this.finalValidFlags = -1;
		
		// filter
		String mask = config.getProps().getProperty("tagResolver.mask");
		if( null != mask )
			this.finalValidFlags = csvTypeMaskToInt(mask);
	}
	
	private int csvTypeMaskToInt(String mask) {
		String[] flags = mask.split("\\|");
		int ret = 0;
		for( int i=0;i<flags.length;i++) {
			// Unknown words are ignored. An empty mask, or one with only unknown words, yields 0,
			// which makes isValid false for every way.
			String k = flags[i].toLowerCase().trim();
			
			if( "car".equals(k) )
				ret |= WAY_TYPEFLAG_CAR;
			else if( "bike".equals(k) )
				ret |= WAY_TYPEFLAG_BIKE;
			else if( "foot".equals(k) )
				ret |= WAY_TYPEFLAG_FOOT;
			else if( "rail".equals(k) )
				ret |= WAY_TYPEFLAG_RAIL;
			else if( "ferry".equals(k) )
				ret |= WAY_TYPEFLAG_FERRY;
		}
		return ret;
	}
	
	private void registerType(String k, String v) {
		// The value needs at least four comma-separated parts: type, speed, priority and flags.
		// For example "primary, 100, 5, car|bike" gives {"primary", 100, 5, 3}. Fewer parts, or a
		// speed or priority that is not a number, throws.
		String[] values = v.split(",");
		String type = values[0].trim();
		int speed = Integer.parseInt(values[1].trim());
		int prio = Integer.parseInt(values[2].trim());
		int flags = csvTypeMaskToInt(values[3]);
		
		typeTable.put(k, new Object[] { type, speed, prio, flags });
	}
	
	@Override
	public void onReset() {
		this.name = null;
		this.type = null;
		this.oneWay = false;
		this.speed = 0;
		this.priority = 0;
		this.accessDeniedFlags = 0;
		this.accessAllowedFlags = 0;
		this.accessDefaultFlags = 0;
	}

	@Override
	public void onTag(String k, String v) {
		
		// A tag highway=residential is looked up as "highway.residential". A match is handled
		// here, and the access branches below are not checked for that tag.
		Object[] wayType = typeTable.get(k+"."+v);
		// If a maxspeed tag came earlier, its value is kept; if it comes later, it replaces the
		// type's speed. Either order ends with the maxspeed value.
		if( null != wayType ) {
			// this is a relevant street type
			this.type = (String)wayType[0];
			// keep speed info from maxspeed tag if present
			if( this.speed == 0 )
				this.speed = (Integer)wayType[1];
			this.priority = (Integer)wayType[2];
			this.accessDefaultFlags = (Integer)wayType[3];
		}
		else if( "maxspeed".equals(k) ) {
			 try {
				 // A maxspeed that is not a number is ignored and leaves the speed unchanged.
				 this.speed = Integer.parseInt(v);
			 }
			 catch( Exception e ) {}
		}
		// preferred tag, usually a street name
		else if( "name".equals(k) && v.length() != 0 ) {
			this.name = v;
		}
		// in case there was no other name
		else if( "ref".equals(k) && null == this.name ) {
			// A name tag that comes later still overwrites a ref taken here.
			this.name = v;
		}
		else if( "oneway".equals(k) && "yes".equals(v) ) {
			this.oneWay = true;
		}
		// general access
		else if( "access".equals(k) ) {
			// Any value other than "yes" or "destination", for example "no", denies every flag,
			// since 0xFFFF covers all five. Because denial is applied last in getFlags, later
			// allowing tags cannot undo it.
			boolean deny = !"yes".equals(v) && !"destination".equals(v);
			if( deny )
			 this.accessDeniedFlags = 0xFFFF;
		}
		// motor cars
		else if( "motorcar".equals(k) || "motor_vehicle".equals(k) ) {
			boolean deny = !"yes".equals(v) && !"destination".equals(v);
			if( deny )
				this.accessDeniedFlags |= WAY_TYPEFLAG_CAR;
			else
				this.accessAllowedFlags |= WAY_TYPEFLAG_CAR;
		}
		// all vehicles with bike
		else if( "vehicle".equals(k) ) {
			boolean deny = !"yes".equals(v) && !"destination".equals(v);
			if( deny )
				this.accessDeniedFlags |= (WAY_TYPEFLAG_CAR | WAY_TYPEFLAG_BIKE);
			else 
				this.accessAllowedFlags |= (WAY_TYPEFLAG_CAR | WAY_TYPEFLAG_BIKE);
		}
		// bikes
		else if( "bicycle".equals(k) ) {
			boolean deny = !"yes".equals(v) && !"destination".equals(v);
			if( deny )
				this.accessDeniedFlags |= WAY_TYPEFLAG_BIKE;
			else
				this.accessAllowedFlags |= WAY_TYPEFLAG_BIKE;
		}
		// pedestrians
		else if( "foot".equals(k) ) {
			boolean deny = !"yes".equals(v) && !"destination".equals(v);
			if( deny )
				this.accessDeniedFlags |= WAY_TYPEFLAG_FOOT;
			else
				this.accessAllowedFlags |= WAY_TYPEFLAG_FOOT;
		}
		
	}

	//==============================================//
	// Getters
	//==============================================//

	@Override
	public String getName() {
		if( null == this.name ) // must not return null
			return "";
		return this.name;
	}
	
	@Override
	public int getFlags() {
		// For example, default flags of 7 (car|bike|foot) with foot=no give 7 & ~4 = 3.
		// bicycle=yes on a car-only type gives 1|2 = 3.
		return (this.accessDefaultFlags | this.accessAllowedFlags) & ~this.accessDeniedFlags;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public boolean isOneWay() {
		return this.oneWay;
	}

	@Override
	public boolean isValid() {
		return null != this.type && (this.finalValidFlags & getFlags()) != 0;
	}

	@Override
	public int getSpeed() {
		return this.speed;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

	@Override
	public boolean isAutoZug() {
		int carRail = WAY_TYPEFLAG_CAR | WAY_TYPEFLAG_RAIL;
		// True only when the type's default flags hold both the car bit and the rail bit; access
		// tags do not change this result.
		return 0 != (this.accessDefaultFlags & carRail) && carRail == (this.accessDefaultFlags & carRail);
	}
}
