/*
 * Maps relationship names to integer ids, and ids back to display labels, using two static tables
 * filled once in the static initializer. Only idOfName and labelFor read those tables. The
 * TypeCodec methods, idOfAlias and describe all return fixed values. idOfName lower-cases its
 * input and, if that fails, retries with the wrapping markers cut off, so a wrapped name resolves
 * to the same id as the bare one.
 */
package app.contact.types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationshipTypes implements TypeCodec {

    /**
     * Keys are lower-case, because idOfName lower-cases its input before the lookup; multi-word
     * names keep their space.
     */
    private final static Map<String, Integer> idByName;

    /**
     * Labels are capitalised except id 11, whose label equals its lookup key "referred by".
     */
    private final static Map<Integer, String> labelById;

    static {
        idByName = new HashMap<>();
        final Integer id_Assistant=1; idByName.put("assistant", id_Assistant);
        final Integer id_Brother=2; idByName.put("brother", id_Brother);
        final Integer id_Child=3; idByName.put("child", id_Child);
        final Integer id_DomesticPartner=4; idByName.put("domestic partner", id_DomesticPartner);
        final Integer id_Father=5; idByName.put("father", id_Father);
        final Integer id_Friend=6; idByName.put("friend", id_Friend);
        final Integer id_Manager=7; idByName.put("manager", id_Manager);
        final Integer id_Mother=8; idByName.put("mother", id_Mother);
        final Integer id_Parent=9; idByName.put("parent", id_Parent);
        final Integer id_Partner=10; idByName.put("partner", id_Partner);
        final Integer id_ReferredBy=11; idByName.put("referred by", id_ReferredBy);
        final Integer id_Relative=12; idByName.put("relative", id_Relative);
        final Integer id_Sister=13; idByName.put("sister", id_Sister);
        final Integer id_Spouse=14; idByName.put("spouse", id_Spouse);

        labelById = new HashMap<>();
        labelById.put(id_Assistant, "Assistant");
        labelById.put(id_Brother, "Brother");
        labelById.put(id_Child, "Child");
        labelById.put(id_DomesticPartner, "Domestic Partner");
        labelById.put(id_Father, "Father");
        labelById.put(id_Friend, "Friend");
        labelById.put(id_Manager, "Manager");
        labelById.put(id_Mother, "Mother");
        labelById.put(id_Parent, "Parent");
        labelById.put(id_Partner, "Partner");
        labelById.put(id_ReferredBy, "referred by");
        labelById.put(id_Relative, "Relative");
        labelById.put(id_Sister, "Sister");
        labelById.put(id_Spouse, "Spouse");
    }

    // Strips the "_$!<" and ">!$_" markers around a label, if both are present.
    public static String unwrap(String specifier) {
        if (specifier == null) {
            return null;
        } else if (specifier.startsWith("_$!<") && specifier.endsWith(">!$_")) {
            return specifier.substring(4, specifier.length() - 4);
        } else {
            return specifier;
        }
    }

    public static String labelFor(int id, String origRelationship) {
        // Id 0 returns the caller's original text; any id outside 1 to 14 gives null.
        return id == 0 ? origRelationship : labelById.get(id);
    }

    @Override
    public boolean isKnown(String s) {
        // Every label is reported as unknown, whatever its case.
        return false;
    }

    @Override
    public Integer toId(Set<String> relationships) {
        // Every set, including null, gives 0, which is the same value idOfName returns for an
        // unknown name.
        return 0;
    }

    @Override
    public Set<String> toSet(Integer id) {
        // Each call returns a new empty set, whatever the id.
        return new HashSet<>();
    }

    public static int idOfAlias(String type) {
        return 0;
    }

    public static int idOfName(String type) {
        int id = 0;
        if (type != null) {
            // Uses toLowerCase() without an argument, so the default locale applies.
            final String typeLowerCase = type.toLowerCase();
            Integer n = idByName.get(typeLowerCase);
            // retry with the "_$!<" / ">!$_" markers removed
            if ((n == null) && typeLowerCase.startsWith("_$!<") && typeLowerCase.endsWith(">!$_")) {
                n = idByName.get(typeLowerCase.toLowerCase().substring(4,
                        typeLowerCase.length() - 4));
            }
            if (n != null) {
                id = n;
            }
        }
        return id;
    }

    public static String describe(Set<String> labels) {
        // Returns an empty string for any input, null included.
        return "";
    }

}
