/*
 * Holds the build's name, version and licence as fixed static strings exposed through getters.
 * getName and getVersion feed the OSM-XML header written by Utils.
 */
package de.cm.osm.routing.statics;

/**
 * All informations about this build version.
 */
public class VersionInfo {

    private static String __name__ = "osm2po-demo";
    private static String __version__ = "2.0.1";
    private static String __licence__ = "demo";

    private VersionInfo() {
    }

    public static String getVersion() {
        return __version__;
    }

    public static String getName() {
        return __name__;
    }

    public static String getLicence() {
        return __licence__;
    }

}
