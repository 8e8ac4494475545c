/*
 * Turns the unsorted per-pid way and rule files into one sorted way file with turn restriction
 * bits, using temporary files in a subdirectory. The constructor sorts the input files into way
 * files and rule files by their first byte, and build() then runs five steps in a fixed order. The
 * steps are: turn per-pid vertex counts into global id offsets, sort way chunks in memory into
 * temp files, and merge them into the destination while writing a vertex index. Then it points
 * each way's target at its target vertex's first way, sorts the rules, and stores per-way
 * restriction bits. Each step reads files written by the step before it, and the pidsHeader
 * offsets are shared state for the whole run.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.statics.Bits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Dieser Builder sortiert und mergt die erzeugten *.nat-files.
 * 
 * Siehe vor allem:
 *    {@link NativeWayRecord}
 *     {@link NativeWriter}
 *    
 */
public class NativeBuilder  {
	
	/**
	 * Sixteen 4-byte ints, one global id offset per 4-bit pid, written by mergeSortedFiles and
	 * skipped by every cursor opened on the destination file.
	 */
	public static final int HEADER_SIZE = 64;
	
	private static final String TMP_DIR = "nb_tmp";
	
	private static final String TMP_WAY_FILE_PREFIX = "ways_";
	
	private static final String TMP_WAY_FILE_SUFFIX = ".tmp";

	private static final String TMP_RULES_FILE = "rules.tmp";

	private static final String TMP_VERTEX_FILE = "vertex.tmp";
	

	public static File getFileTopoSorted(File dir, String prefix) {
		return new File(dir, prefix + ".2po");
	}

	private List<File> sourceWayFileList;

	private List<File> sourceRulesFileList;

	private File destFileWays;

	private File tempDir;

	private File tempFileVertices;

	private File tempFileRules;

	private int countMergeFiles;

	/**
	 * Reused for every vertex record written, so its fields are overwritten on each call to
	 * writeVertexWithIdCheck.
	 */
	private NativeVertexRecord nvrHolder = new NativeVertexRecord();

	/**
	 * Filler record written for vertex ids that have no outgoing ways, so that a vertex's record
	 * can be found by its position.
	 */
	private NativeVertexRecord nvrNullHolder = new NativeVertexRecord(-1, (short) 0, -1);

	/**
	 * Indexed by the 4-bit pid taken from the ids, hence 16 slots; resolvePidHeaders fills it with
	 * vertex counts first and then replaces them with global offsets, or -1 for pids without a
	 * file.
	 */
	int[] pidsHeader = new int[16];

	/**
	 * Only the first byte of each file is read here, which is enough to sort it into the way list
	 * or the rule list; any other value stops the build.
	 */
	public NativeBuilder(List<File> files, File destFileWays, File tempDir) {
		this.sourceWayFileList = new ArrayList<File>();
		this.sourceRulesFileList = new ArrayList<File>();
		this.destFileWays = destFileWays;
		this.tempDir = tempDir;
		this.tempFileVertices = new File(tempDir, TMP_VERTEX_FILE);
		this.tempFileRules = new File(tempDir, TMP_RULES_FILE);
		try {
			for (File file : files) {
				FileInputStream fis = new FileInputStream(file);
				int filetype = fis.read();
				fis.close();
				if (NativeWriter.HEADER_FILE_TYPE_WAYS == filetype) {
					sourceWayFileList.add(file);
				} else if (NativeWriter.HEADER_FILE_TYPE_RULES == filetype) {
					sourceRulesFileList.add(file);
				} else {
					throw new RuntimeException("Unknown filetype " + filetype + " in " + file.getName());
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Number of way records sorted in memory before a chunk is written out, which bounds memory
	 * use in createSortedFiles.
	 */
	private int maxRecsInMem() {
		return 32768;
	}

	/**
	 * Any failure, including an empty file list, is printed together with usage hints and is not
	 * rethrown, so a caller cannot tell success from failure here.
	 */
	public static void build(Config config) {
		try {
			File fileTopoSorted = getFileTopoSorted(config.getDir(), config.getPrefix());
			File tempDir = new File(config.getDir(), TMP_DIR);
			if (config.getFiles().size() == 0) {
				throw new Exception("No files found!");
			}
			NativeBuilder nb = new NativeBuilder(config.getFiles(), fileTopoSorted, tempDir);
			nb.build();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.err.println();
			System.err.println("USAGE EXAMPLE:");
			System.err.println("java -Xmx512m -jar osm2po-xxx.jar cmd=build [prefix=...] <path/*.nat>");
			System.err.println();
			System.err.println("Hint:");
			System.err.println("If there aren't any *.nat-files then you should enable ");
			System.err.println("the NativeWriter in the config or on the commandline.");
			System.err.println("The NativeWriter requires a directed topology.");
			System.err.println("In order to enable this mode set 'directed=true'");
		}
	}

	/**
	 * Deletes only the entries directly inside the temp directory before removing the directory
	 * itself.
	 */
	public void deleteTempFiles() {
		if (tempDir.exists()) {
			File[] files = tempDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
			tempDir.delete();
		}
	}

	/**
	 * The order matters: updateWayIdx needs the vertex file from mergeSortedFiles, and
	 * createRestrictions needs the rewritten target indexes and the sorted rules file.
	 */
	public void build() {
		// destroy old 
		destFileWays.delete();
		tempDir.mkdirs();
		
		// resolve pids from headers!
		System.out.println("Resolving PIDs from headers");
		resolvePidHeaders();

		System.out.println("Presorting files in " + tempDir.getPath() + " at " + new Date().toString());
		createSortedFiles();

		System.out.println("Merging back to " + destFileWays.getPath() + " at " + new Date().toString());
		mergeSortedFiles();

		System.out.println("Overriding targetIDs with their position in file at " + new Date().toString());
		updateWayIdx();

		System.out.println("Sorting Rules at " + new Date().toString());
		sortRules();

		System.out.println("Creating Restrictions at " + new Date().toString());
		createRestrictions();

		deleteTempFiles();
	}

	private void resolvePidHeaders() {
		byte[] header = new byte[NativeWriter.HEADER_SIZE_WAYS];
		try {
			for (File file : sourceWayFileList) {
				FileInputStream fis = new FileInputStream(file);
				fis.read(header);
				fis.close();
				// The pid is used directly as an index into pidsHeader, so it has to lie in 0..15.
				byte pid = header[1];
				int vertexCount = Bits.getInt(header, 2);
				System.out.println("Header in " + file.getPath() + " is : " + pid + "=#" + vertexCount);
				pidsHeader[pid] = vertexCount;
			}
			// turn vertex counts into global id offsets per pid
			int offset = 0;
			// Example: pid 0 with 100 vertices and pid 1 with 50 give offsets 0 and 100, and every
			// other slot becomes -1.
			for (int i = 0; i < pidsHeader.length; i++) {
				int vc = pidsHeader[i];
				if (vc > 0) {
					// previous must be greater than or equals 0
					if (i > 0 && pidsHeader[i - 1] < 0) {
						System.err.println("WARNING PID " + (i - 1) + " NOT USED");
					}
					pidsHeader[i] = offset;
					offset += vc;
				} else {
					// no *-files found with this pid
					pidsHeader[i] = -1;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Schritt 1: Partiell sortieren und in TempFiles schreiben
	private void createSortedFiles() {
		try {
			tempDir.mkdirs();
			countMergeFiles = 0;

			for (File file : sourceWayFileList) {
				System.out.println("Presorting " + file.getPath());
				PriorityQueue<NativeRecord> pq = new PriorityQueue<NativeRecord>(maxRecsInMem() * new NativeWayRecord().getRecordSizeInBytes());
				int countInMem = 0;
				NativeCursor iter = new NativeFileCursor();
				iter.open(NativeWayRecord.class, file, false, NativeWriter.HEADER_SIZE_WAYS);
				while (!iter.isEof()) {
					NativeWayRecord nwr = (NativeWayRecord) iter.read();
					// upper 4 bits hold the pid, lower 28 bits the local id
					int sourcePid = nwr.sourceId >> 28 & 0x0F;
					int sourceId = nwr.sourceId & 0x0FFFFFFF;
					int targetPid = nwr.targetWayIdx >> 28 & 0x0F;
					int targetWayIdx = nwr.targetWayIdx & 0x0FFFFFFF;
					int globalSourceId = sourceId + pidsHeader[sourcePid];
					int globalTargetWayIdx = targetWayIdx + pidsHeader[targetPid];
					nwr.sourceId = globalSourceId;
					nwr.targetWayIdx = globalTargetWayIdx;
					// A copy is queued because the cursor may return the same record object on
					// every read.
					pq.add(nwr.copy());
					// A full chunk is drained in sorted order into its own numbered temp file, and
					// countMergeFiles keeps counting across all source files.
					if (maxRecsInMem() <= ++countInMem) {
						writePqToFile(pq, countMergeFiles++);
						countInMem = 0;
					}
				}
				// Writes whatever is left after the last full chunk, so each source file ends with
				// one more temp file.
				writePqToFile(pq, countMergeFiles++);
				iter.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void writePqToFile(PriorityQueue<NativeRecord> pq, int count) throws Exception {
		String filename = TMP_WAY_FILE_PREFIX + count + TMP_WAY_FILE_SUFFIX;
		File tmpFile = new File(tempDir, filename);
		NativeCursor wri = new NativeFileCursor();
		wri.open(NativeWayRecord.class, tmpFile, true, 0);
		while (!pq.isEmpty()) {
			wri.write(pq.remove());
		}
		wri.close();
	}
	
	/**
	 * Writes one vertex record for realSourceId after filling every missing lower linear id with a
	 * filler record, so that the record for vertex id k sits at position k-1. It returns the
	 * linear id used for the record just written, and the caller then adds one.
	 */
	private int writeVertexWithIdCheck(NativeCursor vertexCursor, int currentLinVertexId, int realSourceId, short count, int wayIdx) throws Exception {
		int runAwayCount = 0;
		while (currentLinVertexId < realSourceId) {
			// write ghosts -> lin. ids have to be gapless
			vertexCursor.write(nvrNullHolder); // (-1, 0, -1)
			// The check runs after each filler is written, so a gap of 1002 or more ids throws.
			if(runAwayCount > 1000) {
				throw new RuntimeException("DeadLoop dectected! VertexId-Gap too large");
			}
			currentLinVertexId++;
			runAwayCount++;
		}
		nvrHolder.vertexId = realSourceId; // global/real vertexId
		nvrHolder.count = count;
		nvrHolder.wayIdx = wayIdx;
		vertexCursor.write(nvrHolder);
		return currentLinVertexId;
	}

	// Schritt 2: Letzten Einträge wählen, Datei schreiben (ggf. neues TempFile), Index schreiben
	private void mergeSortedFiles() {
		try {
			NativeCursor nwRi = new NativeFileCursor();
			nwRi.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);
			byte[] bufferHeader = new byte[HEADER_SIZE];
			// Stores the global pid offsets in the 64-byte header so that readers of the sorted
			// file can map pid-local ids to global ids.
			for (int i = 0; i < 16; i++) {
				Bits.putInt(bufferHeader, i * 4, pidsHeader[i]);
			}
			nwRi.writeHeader(bufferHeader);
			// The +1 keeps the initial capacity at least 1, which PriorityQueue requires even when
			// there are no merge files.
			PriorityQueue<NativeCursor> sortedQueue = new PriorityQueue<NativeCursor>(countMergeFiles + 1);
			for (int i = 0; i < countMergeFiles;) {
				String wayFileName = TMP_WAY_FILE_PREFIX + i++ + TMP_WAY_FILE_SUFFIX;
				File wayFile = new File(tempDir, wayFileName);
				NativeCursor nwCrs = new NativeFileCursor();
				nwCrs.open(NativeWayRecord.class, wayFile, false, 0);
				// Each cursor is primed with its first record so that the queue can order the
				// cursors by the record they currently hold.
				nwCrs.read(); // Erster Record
				sortedQueue.add(nwCrs);
			}
			NativeCursor nvRi = new NativeFileCursor();
			nvRi.open(NativeVertexRecord.class, tempFileVertices, true, 0);
			// Zero means that no source id has been seen yet, so the first way does not close a
			// vertex group.
			int lastSourceId = 0;
			short count = 0;
			int wayIdx = 0;
			int currentLinVertexId = 1;
			while (!sortedQueue.isEmpty()) {
				// pull record from queue
				NativeCursor cursor = sortedQueue.remove();
				NativeWayRecord nwr = (NativeWayRecord) cursor.getLastRead();
				// write into destination
				nwRi.write(nwr);
				// When the source id changes, the previous vertex's group is finished. Example:
				// source ids 1,1,3 write vertex 1 with count 2 and wayIdx 0 when the third way
				// arrives; the final call then writes a filler for 2 and vertex 3 with count 1 and
				// wayIdx 2.
				if (lastSourceId != 0 && lastSourceId != nwr.sourceId) {
					currentLinVertexId = writeVertexWithIdCheck(nvRi, currentLinVertexId, lastSourceId, count, wayIdx);
					// wayIdx is the record position of the next group's first way in the
					// destination file, which follows from counting the ways in merge order.
					wayIdx += count;
					count = 0;
					currentLinVertexId++;
				}
				count++;
				lastSourceId = nwr.sourceId;
				if (!cursor.isEof()) {
					// load record from cursor and re-add in queue
					cursor.read();
					sortedQueue.add(cursor);
				} else {
					cursor.close();
				}
			}
			// The last group is never closed inside the loop, so it is written here.
			writeVertexWithIdCheck(nvRi, currentLinVertexId, lastSourceId, count, wayIdx);
			nwRi.close();
			nvRi.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Schritt 3: Referenz WayIdx auf Datensatzindex setzen, Vertices Index schließen
	private void updateWayIdx() {
		try {
			NativeCursor nwRi = new NativeFileCursor();
			nwRi.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);

			NativeCursor nvRi = new NativeMemoryCursor();
			nvRi.open(NativeVertexRecord.class, tempFileVertices, false, 0);	
			while (!nwRi.isEof()) {
				NativeWayRecord way = (NativeWayRecord) nwRi.read();
				// Example: target vertex 3 is found at position 2 of the vertex file.
				int where = way.targetWayIdx - 1; // idx from 1!
				NativeVertexRecord vertex = null;
				try {
					vertex = (NativeVertexRecord) nvRi.read(where);
					// override targetWayIdx with pointer to vertex (wayIdx of vertex)
					way.targetWayIdx = vertex.wayIdx;
				} catch (Exception e) {
					// behind the last vertex with ways of its own
					way.targetWayIdx = -1;
				}
				// overwrites the record just read
				nwRi.moveBack();
				nwRi.write(way);
			}
			nwRi.close();
			nvRi.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Schritt 4: Rules sortieren und in temp-file ablegen
	private void sortRules() {
		PriorityQueue<NativeRecord> sortedQueue = new PriorityQueue<NativeRecord>(); // no restrictions -> no exception
		try {
			for (File file : sourceRulesFileList) {
				NativeCursor iter = new NativeFileCursor();
				iter.open(NativeRuleRecord.class, file, false, NativeWriter.HEADER_SIZE_RULES);
				while (!iter.isEof()) {
					NativeRuleRecord nrr = (NativeRuleRecord) iter.read();
					sortedQueue.add(nrr.copy());
				}
				iter.close();
			}
			FileOutputStream fos = new FileOutputStream(tempFileRules);
			// Rules are stored as raw fixed-size records with no header, which matches the cursor
			// opened with header size 0 in createRestrictions.
			byte[] buffer = new byte[NativeRuleRecord.RECORD_SIZE];
			while (!sortedQueue.isEmpty()) {
				NativeRecord record = sortedQueue.remove();
				record.write(buffer, 0);
				fos.write(buffer);
			}
			fos.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Schritt 5: Referenz auf Regeln setzen
	private void createRestrictions() {
		try {
			NativeCursor nwRi = new NativeFileCursor();
			nwRi.open(NativeWayRecord.class, destFileWays, true, HEADER_SIZE);

			NativeCursor ruleCursor = new NativeFileCursor();
			ruleCursor.open(NativeRuleRecord.class, tempFileRules, false, 0);
			
			RuleFinder ruleFinder = new RuleFinder(ruleCursor);

			List<Integer> toWayIds = new ArrayList<Integer>();
			while (!nwRi.isEof()) {
				// Remembers this way's position, because the lookups below move the cursor
				// elsewhere before the updated record is written back.
				nwRi.markSet();
				NativeWayRecord nwrFromWay = (NativeWayRecord) nwRi.read();
				// A nonzero value here is the marker that NativeWriter sets when the target node
				// has restrictions.
				if (nwrFromWay.ruleBits != 0) {
					// Adjust original for write back
					NativeWayRecord nwrCopy = (NativeWayRecord)nwrFromWay.copy();
					int fromWayId = nwrFromWay.wayId;

					int targetWayIdx = nwrFromWay.targetWayIdx;
					if (targetWayIdx == -1) {
						System.out.println("WARNING Target is -1");
					}

					// Lookup first outgoing way of the target vertex, none at a dead end
					NativeWayRecord nwrToWay = (targetWayIdx == -1) ? null : (NativeWayRecord) nwRi.read(targetWayIdx);
					// The target vertex's group is identified by the source id of its first way.
					int vertexId = (null == nwrToWay) ? 0 : nwrToWay.sourceId;

					// collect all ways leaving the target vertex
					toWayIds.clear();
					while (null != nwrToWay) {
						if (vertexId != nwrToWay.sourceId) {
							break;
						}
						toWayIds.add(nwrToWay.wayId);
						nwrToWay = (NativeWayRecord) nwRi.read();
					}

					// Create ruleBits
					int ruleBits = createRuleBits(fromWayId, toWayIds, ruleFinder);
					System.out.println("FromWay: " + fromWayId + " ToWays: " + toWayIds + " RuleBits: " + Integer.toBinaryString(ruleBits));
					
					// The cast keeps only the low 8 bits, so only the first eight outgoing ways
					// can carry a restriction bit.
					nwrCopy.ruleBits = (byte)ruleBits;
					
					// override fromWay with new rules
					nwRi.markReset();
					nwRi.write(nwrCopy);
				}
			}
			nwRi.close();
			ruleCursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// get all rules of fromWayId and create bitCode related to toWayIds
	private int createRuleBits(int fromWayId, List<Integer> toWayIds, RuleFinder ruleFinder) {
		// Example: for toWayIds [7, 9, 12], a rule to way 9 with a type bit in 0x47 sets bit 1,
		// giving 0b10. A rule to way 12 with a type bit in 0x38 gives every bit except bit 2.
		int ruleBits = 0;
		// The rules are read from the file that sortRules wrote.
		NativeRuleRecord rule = ruleFinder.findFirstRule(fromWayId);
		while (rule != null) {
			for (int i = 0; i < toWayIds.size(); i++) {
				int tw = toWayIds.get(i);
				if (tw == rule.toWayId) {
					int bitTarget = 1 << i;
					// forbid this turn
					if ((rule.type & 0x47) != 0) {
						ruleBits |= bitTarget;
					}
					// forbid every turn but this one
					else if ((rule.type & 0x38) != 0) {
						// This replaces all bits set by earlier rules instead of adding to them.
						ruleBits = ~bitTarget;
					} else {
						System.out.println("WARNING Unhandled Restriction type: " + rule.toString() );
					}
				}
			}
			rule = ruleFinder.findNextRule();
		}
		return ruleBits;
	}
	
}
