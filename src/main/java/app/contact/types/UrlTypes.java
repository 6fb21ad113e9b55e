/*
 * Translates URL type label sets to integer ids and back, and keeps separate names for ids that
 * have no label set. toId looks up the exact set, retries once without PREF, and falls back to 1.
 * toSet returns the stored set for ids 4, 5 and 7, and a new empty set for any other id. labelFor
 * gives null for those set-backed ids and a name or the caller's text for the rest.
 */
package app.contact.types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static util.StringSets.setOf;

public class UrlTypes implements TypeCodec {

    private final static Map<Set<String>, Integer> idBySet;
    private final static Map<Integer, Set<String>> setById;

    private final static Map<String, Integer> idByName;
    private final static Map<Integer, String> nameById;

    private final static Set<String> knownTypes;

    static {
        idBySet = new HashMap<>();
        setById = new HashMap<>();
        idByName = new HashMap<>();
        nameById = new HashMap<>();

        idBySet.put(setOf("HOME"), 4);
        idBySet.put(setOf("HOME", "PREF"), 4);
        idBySet.put(setOf("WORK"), 5);
        idBySet.put(setOf("WORK", "PREF"), 5);
        idBySet.put(setOf("OTHER"), 7);
        idBySet.put(setOf("OTHER", "PREF"), 7);

        idBySet.put(setOf("PREF"), 1);
        // The empty set and PREF alone both give 1, the same id toId uses as its fallback and
        // idOfName returns for "HOMEPAGE".
        idBySet.put(setOf(), 1);

        setById.put(4, setOf("HOME"));
        setById.put(7, setOf("OTHER"));
        setById.put(5, setOf("WORK"));

        // Keys are upper-case, because idOfName upper-cases its input.
        idByName.put("BLOG", 2);
        idByName.put("FTP", 6);
        idByName.put("PROFILE", 3);
        idByName.put("HOMEPAGE", 1);

        nameById.put(2, "Blog");
        nameById.put(6, "FTP");
        nameById.put(3, "Profile");
        nameById.put(1, "Homepage");

        knownTypes = setOf("HOME", "WORK", "PREF", "OTHER");
    }

    // Strips the "_$!<" and ">!$_" markers around a label, if both are present.
    public static String unwrap(String specifier) {
        return specifier != null && specifier.startsWith("_$!<") && specifier.endsWith(">!$_") ?
                specifier.substring(4, specifier.length() - 4) : specifier;
    }

    public static String labelFor(int id, String origSpecifier) {
        // Examples: 5 gives null, 2 gives "Blog", 9 gives origSpecifier; id 1 is not in setById,
        // so it gives "Homepage".
        if (setById.containsKey(id)) {
            return null;
        } else {
            String s = nameById.get(id);
            return s != null ? s : origSpecifier;
        }
    }

    @Override
    public boolean isKnown(String label) {
        // Upper-cases with the default locale; a null label throws NullPointerException.
        return knownTypes.contains(label.toUpperCase());
    }

    @Override
    public Integer toId(Set<String> labels) {
        // Trace: {HOME,PREF} matches directly and gives 4; {HOME,WORK,PREF} has no entry, PREF is
        // dropped, {HOME,WORK} has none either, so the result is 1.
        if (labels == null) {
            return 1;
        } else {
            Integer id = idBySet.get(labels);
            // retry without PREF; note that this removes it from the given set
            if ((id == null) && labels.contains("PREF")) {
                labels.remove("PREF");
                id = idBySet.get(labels);
            }
            return id == null ? 1 : id;
        }
    }

    @Override
    public Set<String> toSet(Integer id) {
        // Returns the stored set itself for 4, 5 and 7; for null, for id 1 and for any other id it
        // builds a new empty HashSet.
        return id == null ? new HashSet<String>() :  setById.get(id) != null ? setById.get(id) : new HashSet<String>();
    }

    public static int idOfName(String type) {
        // A null type gives 7, while an unknown non-null name gives 0.
        if (type == null) {
            return 7;
        } else {
            final Integer s = idByName.get(type.toUpperCase());
            return s != null ? s : 0;
        }
    }

}
