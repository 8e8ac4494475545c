/*
 * Collects a relation's id, members and tags in the order they were added, and writes them back as
 * a relation element whose member and tag attribute values are escaped. The attribute names it
 * writes are the ones OsmXmlReader reads, so relations can be stored and read back unchanged.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Relation {

    /**
     * One member as OSM gives it: type (node, way or relation), ref and role.
     */
    public static class Member {
        /**
         * Kept as text; P3Processor parses it as an int for way members and as a long for node
         * members.
         */
        public final String type;
        public final String ref;
        public final String role;

        public Member(String type, String ref, String role) {
            this.type = type;
            this.ref = ref;
            this.role = role;
        }
    }

    private int id;
    /**
     * Duplicates and document order are kept.
     */
    private List<Member> members = new ArrayList<Member>();
    private List<Tag> tags = new ArrayList<Tag>();

    /**
     * Empties the lists in place so the object can be reused for the next relation.
     */
    public void clear() {
        id = 0;
        members.clear();
        tags.clear();
    }

    public void addMember(String type, String ref, String role) {
        members.add(new Member(type, ref, role));
    }

    public void addTag(String k, String v) {
        tags.add(new Tag(k, v));
    }

    public void writelnOsmXmlRelation(OutputStream os) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("  <relation id='").append(id).append("'>\n");
        for (Member m : members) {
            sb.append("    <member type='").append(Utils.escapeXml(m.type))
                    .append("' ref='").append(Utils.escapeXml(m.ref))
                    .append("' role='").append(Utils.escapeXml(m.role)).append("'/>\n");
        }
        for (Tag tag : tags) {
            sb.append("    <tag k='").append(Utils.escapeXml(tag.getK()))
                    .append("' v='").append(Utils.escapeXml(tag.getV())).append("'/>\n");
        }
        sb.append("  </relation>\n");
        // UTF-8 bytes, matching the encoding Node and Way use for their elements.
        os.write(sb.toString().getBytes("UTF-8"));
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The live list; changes through it show in later writes.
     */
    public List<Member> getMembers() {
        return members;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
