/*
 * Entry point: it prints a licence banner, asks for consent where needed, then builds the
 * configuration from the arguments and hands it to one of four tools chosen by the command
 * setting. The licence kind comes from VersionInfo. The full kind only prints its banner, while
 * the demo kind and any other value print theirs and require the user to type yes first. Config is
 * built only after consent, so a refused licence never reads the config file. The three banner
 * helpers share one layout and differ in the product description and software licence lines.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.converter.Converter;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeZoBuilder;
import de.cm.osm.routing.sp.RoutingService;
import de.cm.osm.routing.statics.VersionInfo;

import java.util.Scanner;

public class Main {


    public static void main(String[] args) {
        String licence = VersionInfo.getLicence();
        // Only the exact value full skips the prompt; a null or unrecognised licence is handled
        // like the free one.
        if ("full".equals(licence)) {
            sysOutHeaderFull();
        } else {
            if ("demo".equals(licence)) {
                sysOutHeaderDemo();
            } else {
                sysOutHeaderFree();
            }
            System.out.println("Enter 'yes' to accept the licence above");
            // Any reply other than the exact line yes exits with status 0, including an empty line
            // or yes with spaces around it. If standard input is already closed, nextLine throws
            // NoSuchElementException instead.
            String in = new Scanner(System.in).nextLine();
            if (!"yes".equals(in)) {
                System.exit(0);
            }
        }

        // The command is convert unless a cmd key is set. A value that matches none of the four
        // branches falls through, and main returns without doing any work. Exceptions raised while
        // Config is built, such as a bad number or an unreadable config file, end the program
        // here.
        Config config = new Config(args);
        if ("convert".equals(config.getCommand())) {
            Converter.convert(config);
        } else if ("serve".equals(config.getCommand())) {
            RoutingService.startService(config);
        } else if ("build".equals(config.getCommand())) {
            NativeBuilder.build(config);
        } else if ("buildzo".equals(config.getCommand())) {
            NativeZoBuilder.build(config);
        }
    }

    /**
     * Banner for the free licence, with the upper-cased application name and the version filled in
     * at runtime.
     */
    private static void sysOutHeaderFree() {
        String appName = VersionInfo.getName().toUpperCase();
        String version = VersionInfo.getVersion();
        String text = "\n-------------------------------------------------------------"
                + "---------\n"
                + "Now running      : " + appName + "\n"
                + "Version          : " + version + "\n"
                + "                   OpenStreetMap-XML TO Topology Converter.\n"
                + "Author(c) 2010   : John Doe - Sampletown, Germany\n"
                + "EMail            : info@converter.example\n"
                + "Software Licence : This software is FREEWARE\n"
                + "                   You are free to make copies, give exact copies\n"
                + "                   of the original to anyone, distribute it in its\n"
                + "                   unmodified form via electronic means.\n"
                + "                   You may not reverse engineer, de-compile or\n"
                + "                   disassemble it, rent, lease, lend or sell it.\n"
                + "                   This software is provided 'AS IS', without\n"
                + "                   warranty of any kind, so use it at your own risk.\n"
                + "Data Licence     : Resulting data remains under\n"
                + "                   OpenStreetMap's CC-BY-SA Licence.\n"
                + "Attribution      : If you publish data produced by this software you'll\n"
                + "                   have to attribute the origin, " + appName + " and its author.\n"
                + "Attr.Example     : Data by openstreetmap.org converted with " + appName + " by\n"
                + "                   John Doe, Sampletown, Germany\n"
                + "                   info@converter.example\n"
                + "-------------------------------------------------------------"
                + "---------\n";
        // The text starts and ends with a line break and println adds one more, so the banner is
        // framed by blank lines.
        System.out.println(text);
    }

    /**
     * Demo banner: the same layout, plus a line about the routing engine and a non-commercial,
     * no-derivatives licence in place of the freeware terms.
     */
    private static void sysOutHeaderDemo() {
        String appName = VersionInfo.getName().toUpperCase();
        String version = VersionInfo.getVersion();
        String text = "\n-------------------------------------------------------------"
                + "---------\n"
                + "Now running      : " + appName + "\n"
                + "Version          : " + version + "\n"
                + "                   OpenStreetMap-XML TO Topology Converter\n"
                + "                   with integrated ROUTING-Engine.\n"
                + "Author(c) 2010   : John Doe - Sampletown, Germany\n"
                + "EMail            : info@converter.example\n"
                + "Software Licence : CC-BY-NC-ND 3.0 unported\n"
                + "                   This means\n"
                + "                   You may not use this work for commercial purposes!\n"
                + "                   You may not alter, transform, or build upon this work!\n"
                + "                   For more details see\n"
                + "                   http://creativecommons.org/licenses/by-nc-nd/3.0\n"
                + "                   This software is provided 'AS IS', without\n"
                + "                   warranty of any kind, so use it at your own risk.\n"
                + "Data Licence     : Resulting data remains under\n"
                + "                   OpenStreetMap's CC-BY-SA Licence.\n"
                + "Attribution      : If you publish data produced by this software you'll\n"
                + "                   have to attribute the origin, " + appName + " and its author.\n"
                + "Attr.Example     : Data by openstreetmap.org converted with " + appName + " by\n"
                + "                   John Doe, Sampletown, Germany\n"
                + "                   info@converter.example\n"
                + "-------------------------------------------------------------"
                + "---------\n";
        System.out.println(text);
    }

    /**
     * Banner for the full licence. It leaves out the software licence section and keeps only the
     * data licence and attribution lines, and main shows it without asking for consent.
     */
    private static void sysOutHeaderFull() {
        String appName = VersionInfo.getName().toUpperCase();
        String version = VersionInfo.getVersion();
        String text = "\n-------------------------------------------------------------"
                + "---------\n"
                + "Now running      : " + appName + "\n"
                + "Version          : " + version + "\n"
                + "                   OpenStreetMap-XML TO Topology Converter.\n"
                + "Author(c) 2010   : John Doe - Sampletown, Germany\n"
                + "EMail            : info@converter.example\n"
                + "Data Licence     : Resulting data remains under\n"
                + "                   OpenStreetMap's CC-BY-SA Licence.\n"
                + "Attribution      : If you publish data produced by this software you'll\n"
                + "                   have to attribute the origin, " + appName + " and its author.\n"
                + "Attr.Example     : Data by openstreetmap.org converted with " + appName + " by\n"
                + "                   John Doe, Sampletown, Germany\n"
                + "                   info@converter.example\n"
                + "-------------------------------------------------------------"
                + "---------\n";
        System.out.println(text);
    }
}
