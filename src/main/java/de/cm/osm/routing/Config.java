/*
 * Builds the run settings from built-in defaults, a properties file and the command-line
 * arguments, then converts them into typed fields. The constructor fixes the precedence so that a
 * command-line value beats the file, while an argument can still choose which file is loaded.
 * setMembers reads the merged Properties once, and it creates the tag resolver and writers by
 * reflection. Callers then read the settings through getters, which return the live Properties and
 * lists rather than copies.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.converter.DefaultTagResolver;
import de.cm.osm.routing.converter.TagResolver;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Tag;
import de.cm.osm.routing.writers.TopoWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Config {

    private Properties props;

    private List<TopoWriter> topoWriters;

    private TagResolver tagResolver;
    private String tagResolverName;

    private List<File> files = new ArrayList<File>();

    private String prefix;

    private int phase;

    private int pid;

    private File dir;
    private File mergeDir;

    private String mergeCsv;
    private BoundingBox crop;

    private int snapTileGridX;
    private int snapTileGridY;
    private double sortBuffer;

    private boolean directedGraph;

    private int minNodeCount;

    private boolean ignoreRestrictions;

    private boolean showWarnings;

    private String command;

    /**
     * The first override pass lets a config=path argument pick the file. Loading the file then
     * overwrites any keys it shares with the arguments, so the second pass puts them back. Each
     * pass clears and rebuilds the file list and numbers anonymous arguments from arg1 again, so
     * repeating it gives the same entries.
     */
    public Config(String[] args) {
        initDefaults();
        overrideProperties(args);
        readConfigFile(props.getProperty("config"));
        overrideProperties(args);
        setMembers();
    }

    /**
     * Resets all twenty fields, including a fresh empty Properties, so earlier values are lost.
     * dir and mergeDir start as the prefix folder, but setMembers always replaces both.
     */
    public void initDefaults() {
        files.clear();

        props = new Properties();

        topoWriters = new ArrayList<TopoWriter>();

        tagResolver = new DefaultTagResolver();
        tagResolverName = "tagResolver";

        prefix = "osm";

        phase = 0;
        pid = 0;

        dir = new File(prefix);

        mergeDir = dir;
        mergeCsv = null;
        crop = null;

        snapTileGridX = 1;
        snapTileGridY = 1;
        sortBuffer = 0.1d;
        directedGraph = false;

        minNodeCount = 0;

        ignoreRestrictions = false;

        showWarnings = false;

        command = "convert";
    }

    /**
     * With a null path, config.properties in the working directory is used if it exists, and
     * otherwise a resource of that name next to this class on the classpath. Loaded keys are added
     * to the current properties and replace equal keys. Any failure prints a message and is
     * rethrown unchecked, which ends construction; a missing resource counts, because load is then
     * given null.
     */
    public void readConfigFile(String configPath) {
        InputStream inStream = null;
        try {
            if (configPath != null) {
                File file = new File(configPath);
                inStream = new FileInputStream(file);
            } else {
                String fname = "config.properties";
                File file = new File(fname);
                if (file.exists()) {
                    inStream = new FileInputStream(file);
                } else {
                    // use this special config only if no other present
                    inStream = Config.class.getResourceAsStream(fname);
                }
            }
            props.load(inStream);
            inStream.close();
        } catch (Exception e) {
            System.out.println("ERROR reading properties");
            throw new RuntimeException(e);
        }
    }

    /**
     * Each argument is sorted by its shape. Text with '=' after the first character is a key/value
     * pair, an existing regular file joins the input list, and anything else is stored as arg1,
     * arg2 and so on. A pair with an empty value removes its key: "merge=" splits to just
     * {"merge"}, so on the second pass it drops a merge value set in the config file.
     */
    public void overrideProperties(String[] args) {
        files.clear();
        int anonymousCount = 0;
        for (int x = 0; x < args.length; x++) {
            String arg = args[x];
            if (arg.indexOf("=") > 0) {
                String[] kv = arg.split("=");
                if (kv.length == 1) {
                    props.remove(kv[0]);
                } else {
                    props.put(kv[0], kv[1]);
                }
            } else {
                File file = new File(arg);
                if (file.isFile()) {
                    files.add(file);
                } else {
                    String key = "arg" + (++anonymousCount);
                    props.put(key, arg);
                }
            }
        }
    }

    /**
     * Each known key is read once, and a field keeps its current value when its key is absent. A
     * malformed number throws NumberFormatException out of the constructor. Boolean keys accept
     * any text, and anything other than "true" in any case means false.
     */
    public void setMembers() {
        String key;

        // A file key replaces all input files collected from the arguments with this one path,
        // whether or not it exists.
        key = "file";
        String file = props.getProperty(key);
        if (file != null) {
            files.clear();
            files.add(new File(file));
        }

        key = "cmd";
        String cmd = props.getProperty(key);
        if (cmd != null) {
            command = cmd;
        }

        key = "phase";
        String phase = props.getProperty(key);
        if (phase != null) {
            this.phase = Integer.parseInt(phase);
        }

        key = "prefix";
        String prefix = props.getProperty(key);
        if (prefix != null) {
            this.prefix = prefix;
        }

        // dir is read after prefix, so its default follows an overridden prefix: with
        // prefix=berlin and no dir key, dir becomes the folder berlin.
        key = "dir";
        String dir = props.getProperty(key);
        if (dir == null) {
            dir = this.prefix;
        }
        this.dir = new File(dir);

        // mergeDir defaults to the dir string resolved above, so in that example it is also
        // berlin.
        key = "mergeDir";
        String mergeDir = props.getProperty(key);
        if (mergeDir == null) {
            mergeDir = dir;
        }
        this.mergeDir = new File(mergeDir);

        key = "merge";
        String mergeCsv = props.getProperty(key);
        if (mergeCsv != null) {
            this.mergeCsv = mergeCsv;
        }

        key = "crop";
        String crop = props.getProperty(key);
        if (crop != null) {
            this.crop = new BoundingBox(crop);
        }

        key = "pid";
        String pid = props.getProperty(key);
        if (pid != null) {
            this.pid = Integer.parseInt(pid);
        }

        key = "minNodeCount";
        String minNodeCount = props.getProperty(key);
        if (minNodeCount != null) {
            this.minNodeCount = Integer.parseInt(minNodeCount);
        }

        key = "tileBuffer";
        String tileBuffer = props.getProperty(key);
        if (tileBuffer != null) {
            this.sortBuffer = Double.parseDouble(tileBuffer);
        }

        key = "directed";
        String directed = props.getProperty(key);
        if (directed != null) {
            this.directedGraph = Boolean.parseBoolean(directed);
        }

        key = "showWarnings";
        String showWarnings = props.getProperty(key);
        if (showWarnings != null) {
            this.showWarnings = Boolean.parseBoolean(showWarnings);
        }

        key = "ignoreRestrictions";
        String ignoreRestrictions = props.getProperty(key);
        if (ignoreRestrictions != null) {
            this.ignoreRestrictions = Boolean.parseBoolean(ignoreRestrictions);
        }

        key = "tagResolver.name";
        String resolverName = props.getProperty(key);
        if (resolverName != null) {
            this.tagResolverName = resolverName.trim();
        }

        // The class is created through its no-argument constructor and receives this config in
        // onInit before it is stored. It therefore sees the values set above but not tileSize or
        // the writers, which come later. If loading, casting or onInit fails, the stack trace is
        // printed and the previous resolver stays.
        key = "tagResolver.class";
        String resolverClass = props.getProperty(key);
        if (resolverClass != null) {
            try {
                TagResolver instance
                        = (TagResolver) Class.forName(resolverClass).newInstance();
                instance.onInit(this);
                this.tagResolver = instance;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The value gives rows first: "4x8" sets snapTileGridY to 4 and snapTileGridX to 8.
        key = "tileSize";
        String tileSize = props.getProperty(key);
        if (tileSize != null) {
            String[] tSize = tileSize.split("x");
            snapTileGridY = Integer.parseInt(tSize[0]);
            snapTileGridX = Integer.parseInt(tSize[1]);
        }

        // Writers are looked up as writer.1.class through writer.99.class and added in index
        // order. Gaps in the numbering are skipped, and a class that cannot be created or cast is
        // printed and left out.
        for (int x=1; x < 100; x++) {
            key = "writer." + x + ".class";
            String writerClass = props.getProperty(key);
            if (writerClass != null) {
                try {
                    TopoWriter instance
                            = (TopoWriter) Class.forName(writerClass).newInstance();
                    this.topoWriters.add(instance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Returns true when any tag has the exact key type and the value restriction. The
     * ignoreRestrictions setting is not consulted here.
     */
    public boolean isRelevantRelation(Relation relation) {
        for (Tag tag : relation.getTags()) {
            if ("type".equals(tag.getK())) {
                if ("restriction".equals(tag.getV())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Properties getProps() {
        return props;
    }

    public List<TopoWriter> getWriters() {
        return topoWriters;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getCommand() {
        return command;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getPhase() {
        return phase;
    }

    public int getPid() {
        return pid;
    }

    public File getDir() {
        return dir;
    }

    public File getMergeDir() {
        return mergeDir;
    }

    public String getMergeCsv() {
        return mergeCsv;
    }

    /**
     * Splits the merge value on commas without trimming: "3,5,7" gives {3, 5, 7}, while "3, 5"
     * throws because parseInt rejects the space. With no merge value the result is an empty array,
     * not null.
     */
    public int[] getMergeCsvIntArray() {
        if (null == mergeCsv) {
            return new int[0];
        }
        String[] strings = mergeCsv.split(",");
        int[] ints = new int[strings.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(strings[i]);
        }
        return ints;
    }

    public BoundingBox getCrop() {
        return crop;
    }

    public int getSnapTileGridX() {
        return snapTileGridX;
    }

    public int getSnapTileGridY() {
        return snapTileGridY;
    }

    public double getSortBuffer() {
        return sortBuffer;
    }

    public boolean isDirectedGraph() {
        return directedGraph;
    }

    public boolean isIgnoreRestrictions() {
        return ignoreRestrictions;
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    public int getMinNodeCount() {
        return minNodeCount;
    }

    public TagResolver getTagResolver() {
        return tagResolver;
    }


    public String getTagResolverName() {
        return tagResolverName;
    }
}
