/*
 * Runs Main in a separate JVM on the test map and answers its licence prompt through standard
 * input. It then checks the exit code and whether output was written.
 */
package de.cm.osm.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.natives.NativeWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class MainTest {

    private int runMain(String answer, File dir) throws Exception {
        // Uses the running JVM's java binary and classpath. Combined output goes to a .log file
        // beside dir, not inside it, so dir stays absent when nothing is written.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "dir=" + dir, TestMap.MAP).redirectErrorStream(true).redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
        OutputStream in = p.getOutputStream();
        in.write((answer + "\n").getBytes());
        // Closing stdin after the single answer line gives the child end of input if it reads any
        // further.
        in.close();
        return p.waitFor();
    }

    @Test
    public void declinedLicenceEndsWithoutWriting() throws Exception {
        File dir = new File(Files.createTempDirectory("main").toFile(), "out");
        // Declining must still exit with status 0 and must not create dir.
        assertEquals(0, runMain("no", dir));
        assertFalse(dir.exists());
    }

    @Test
    public void acceptedLicenceRunsTheCommand() throws Exception {
        File dir = new File(Files.createTempDirectory("main").toFile(), "out");
        assertEquals(0, runMain("yes", dir));
        // The topo file must be longer than its header, which means it holds at least one edge
        // record.
        assertTrue(new File(TestMap.nat(dir, "topo", 0)).length() > NativeWriter.HEADER_SIZE_WAYS);
    }
}
