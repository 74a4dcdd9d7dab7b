/*
 * Builds ConfigObject trees from a parsed document in two phases. readObject and readList walk the
 * nodes, storing scalars directly and recursing into nested objects and lists. During the walk
 * they record each object that carries an id and note references only as id strings. After the
 * walk, resolveRefs and resolveLists turn those ids into the recorded objects and write the
 * results into the caller's maps. This lets a reference point at an object defined later in the
 * document.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SettingsLoader {
    /**
     * Maps each id to the object that declared it; filled while reading.
     */
    private final Map namedObjects = new HashMap<>();
    /**
     * Maps each owning object to a map of field name to referenced id.
     */
    private final Map refs = new HashMap<>();
    /**
     * Maps each list to its referenced ids in document order, with null for null-typed entries.
     */
    private final Map lists = new HashMap<>();

    protected SettingsLoader() {
        super();
    }

    protected void readObject(ObjectNode objectNode, ConfigObject configObject) throws SettingsParseException {
        String id = objectNode.getId();
        if (id != null) {
            // A repeated id replaces the earlier object, so references resolve to the last one
            // read.
            this.namedObjects.put(id, configObject);
        }

        for(DocNode treeNode : objectNode.getChildren()) {
            String name = treeNode.getName();
            if (treeNode instanceof ScalarNode) {
                this.readScalar(name, (ScalarNode)treeNode, configObject);
            } else if (!treeNode.getType().equals("_NULL_")) {
                String kind = treeNode.getKind();
                if (treeNode instanceof ObjectNode && kind.equals("obj")) {
                    this.readObject((ObjectNode)treeNode, configObject.getObject(name));
                } else if (kind.equals("collection")) {
                    this.readList(treeNode, configObject.getList(name));
                } else if (treeNode instanceof RefNode && kind.equals("ref")) {
                    // Stored as an id for now; resolveRefs looks it up once all named objects are
                    // known.
                    String refId = ((RefNode)treeNode).getRefId();
                    ((Map)this.refs.computeIfAbsent(configObject, (key) -> new HashMap<>())).put(name, refId);
                } else {
                    // Unknown kinds are logged and skipped rather than failing the load.
                    SettingsFile.log.error("Unsupported name " + kind);
                }
            }
        }

    }

    protected void resolveRefs(Map allRefs) {

        for(Map.Entry entry : (Set<Map.Entry>)this.refs.entrySet()) {
            Node config = (Node)entry.getKey();
            Map fieldsMap = (Map)entry.getValue();
            Map refs = new HashMap(fieldsMap.size());

            for(Map.Entry field : (Set<Map.Entry>)fieldsMap.entrySet()) {
                String fieldName = (String)field.getKey();
                String refId = (String)field.getValue();
                // An id with no named object resolves to null.
                refs.put(fieldName, this.namedObjects.get(refId));
            }

            // Replaces any earlier entry for the same object in the caller's map.
            allRefs.put(config, refs);
        }

    }

    protected void resolveLists(Map allLists) {
        for(Map.Entry entry : (Set<Map.Entry>)this.lists.entrySet()) {
            Listing config = (Listing)entry.getKey();
            List refs = (List)entry.getValue();
            // Each id maps to its named object, and both null ids and unknown ids become null.
            allLists.put(config, Lists.map(refs, (id) -> (Node)this.namedObjects.get(id), new ArrayList(refs.size())));
        }

    }

    private void readList(DocNode node, ObjectList configList) throws SettingsParseException {
        for(DocNode sub : node.getChildren()) {
            if (sub instanceof ScalarNode) {
                // A scalar list entry becomes a new item holding the value under the empty key,
                // the same form that ObjectList.saveTo writes as a plain string.
                this.readScalar("", (ScalarNode)sub, configList.add());
            } else {
                String kind = sub.getKind();
                if (sub instanceof ObjectNode && kind.equals("obj")) {
                    this.readObject((ObjectNode)sub, configList.add());
                } else if (sub instanceof RefNode && kind.equals("ref")) {
                    String type = sub.getType();
                    // Reference entries are collected per list and resolved later by resolveLists.
                    List refs = (List)this.lists.computeIfAbsent(configList, (key) -> new ArrayList<>());
                    refs.add(type.equals("_NULL_") ? null : ((RefNode)sub).getRefId());
                } else {
                    SettingsFile.log.error("Unsupported name " + kind);
                }
            }
        }

    }

    private void readScalar(String name, ScalarNode sub, ConfigObject configObject) throws SettingsParseException {
        String type = sub.getType();
        String value = sub.getValue();
        if (type.equals("String")) {
            // Strings are unescaped; the other scalar types are parsed from the raw value.
            configObject.setString(name, Escape.unescape(value));
        } else if (type.equals("boolean")) {
            boolean b;
            // Only the exact lowercase words true and false are accepted; e.g. "True" throws
            // SettingsParseException.
            if (value.equals("true")) {
                b = true;
            } else {
                if (!value.equals("false")) {
                    throw new SettingsParseException("Unsupported value " + value);
                }

                b = false;
            }

            configObject.setBoolean(name, b);
        } else if (type.equals("int")) {
            int i;
            try {
                // Out-of-range or non-numeric text such as "3000000000" throws
                // SettingsParseException instead of NumberFormatException.
                i = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new SettingsParseException("Unsupport value " + value);
            }

            configObject.setInt(name, i);
        } else if (type.equals("long")) {
            long l;
            try {
                l = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new SettingsParseException("Unsupport value " + value);
            }

            configObject.setLong(name, l);
        } else if (type.equals("double")) {
            // Doubles are kept as their original text and stored with setString without parsing.
            configObject.setString(name, value);
        } else if (!type.equals("_NULL_")) {
            SettingsFile.log.error("Unsupported type " + type);
        }

    }
}
