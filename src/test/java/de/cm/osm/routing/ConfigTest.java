/*
 * Checks how Config merges a properties file named by config= with command-line arguments, and how
 * empty values clear settings.
 */
package de.cm.osm.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void argumentsWinOverTheFile() throws Exception {
        File file = File.createTempFile("config", ".properties");
        Files.write(file.toPath(), "prefix=fromfile\npid=3\ntileSize=2x4\n".getBytes());
        // The file sets pid=3 and the arguments set pid=4. dir is set nowhere, so it is expected
        // to default to a folder named after the prefix.
        Config config = new Config(new String[] {"config=" + file, "pid=4"});
        assertEquals("fromfile", config.getPrefix());
        assertEquals(new File("fromfile"), config.getDir());
        assertEquals(4, config.getPid());
        // tileSize 2x4 is expected to give grid Y 2 and grid X 4.
        assertEquals(2, config.getSnapTileGridY());
        assertEquals(4, config.getSnapTileGridX());
        assertTrue(config.getWriters().isEmpty());
    }

    @Test
    public void emptyValueRemovesTheKey() {
        assertTrue(new Config(new String[0]).isDirectedGraph());
        // isDirectedGraph is true with no arguments, but emptying directed turns it false.
        // Emptying writer.2.class leaves exactly one writer.
        Config config = new Config(new String[] {"directed=", "writer.2.class="});
        assertFalse(config.isDirectedGraph());
        assertEquals(1, config.getWriters().size());
    }
}
