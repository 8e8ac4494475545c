/*
 * Runs the conversion in up to three phases picked by config.getPhase(): phase 0 runs phases 1, 2
 * and 3 in that order, and 1, 2 or 3 runs only that phase. Each phase builds its processor, runs
 * it and resets it, then drops the reference before the next phase starts. Phase 3 may first build
 * a vertex id tracker from merge files, and afterwards it copies the merge info file into the
 * merge directory.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;
import de.cm.osm.routing.statics.VersionInfo;
import de.cm.osm.routing.trackers.MergeInitializer;
import de.cm.osm.routing.trackers.VertexIdTracker;
import de.cm.osm.routing.trackers.WayIdTracker;

import java.io.File;
import java.util.List;

public class Converter {
	public static void convert(Config config) {
		
		// The result of mkdir is not checked, so an output directory that already exists is reused
		// as it is.
		config.getDir().mkdir();
		 
		try {

			if( config.getPhase() == 0 || config.getPhase() == 1 ) {
				P1Processor p1p = new P1Processor(config);
				p1p.run();
				p1p.reset();
				p1p = null;
				Utils.beep(1);
			}

			if( config.getPhase() == 0 || config.getPhase() == 2 ) {
				P2Processor p2p = new P2Processor(config);
				p2p.run();
				p2p.reset();
				p2p = null;
				Utils.beep(2);
			}
			
			if( config.getPhase() == 0 || config.getPhase() == 3 ) {
				if( !config.getMergeDir().exists() ) {
					throw new RuntimeException("Unknown directory " + config.getMergeDir().getAbsolutePath());
				}
				
				VertexIdTracker vertexIdTracker = null;
				// Without a merge CSV the phase 3 processor gets a null vertex tracker.
				if( null != config.getMergeCsv() ) {
					List<File> vertices = MergeInitializer.prefixCsv2VertexFileList(config.getPrefix(), config.getMergeDir(), config.getMergeCsv());
					MergeInitializer mi = new MergeInitializer();
					mi.init(vertices, config.getPid());
					vertexIdTracker = mi.getVertexIdTracker();
				}
				P3Processor p3p = new P3Processor(config, vertexIdTracker, new WayIdTracker(config.getPid()));
				p3p.run();
				p3p.reset();
				p3p = null;
				
				// The copy is skipped when both directories are equal, because source and target
				// would then be the same file.
				if( !config.getMergeDir().equals(config.getDir()) ) {
					File f0 = FileNames.getMergeInfoFile(config.getDir(), config.getPrefix(), config.getPid());
					File f1 = FileNames.getMergeInfoFile(config.getMergeDir(), config.getPrefix(), config.getPid());
					System.out.println("\nPublishing MergeFile to " + f1.getAbsolutePath());
					Utils.copyFile(f0, f1);
				}
				Utils.beep(3);
			}
		}
		catch( Exception e ) {
			// A failure in any phase is only reported here, with a usage hint and a stack trace.
			// convert still returns normally, and the phases after the failing one do not run.
			System.err.println(e.getMessage());
			String msg = "\nUSAGE:\n[JAVA] " + VersionInfo.getName() + ".jar <osmfile.osm>\n" +
						"\nEXAMPLE:\n" +
						"java -Xmx128m -jar " + VersionInfo.getName() + ".jar hamburg.osm\n\n\n";
			System.err.println(msg);
			e.printStackTrace();
		}
	}

}
