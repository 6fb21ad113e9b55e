/*
 * Translates between sets of upper-case phone type labels and integer ids, and also resolves
 * names, aliases and display labels for ids. All state is held in static maps that the static
 * initializer fills once. The TypeCodec methods do the set-to-id and id-to-set lookups, and id 7
 * is the fallback in both directions. Several label sets map to id 0, which labelFor treats as
 * "keep the caller's specifier"; describe gives some of those sets a fixed short text. Extra
 * entries for id 100 are added only when the device manufacturer matches a fixed name.
 */
package app.contact.types;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static util.StringSets.join;
import static util.StringSets.normalize;
import static util.StringSets.setOf;

public class PhoneTypes implements TypeCodec {

    /**
     * True when Build.MANUFACTURER equals a fixed name, ignoring case; it is read only in the
     * static initializer, to decide whether the id 100 entries are added.
     */
    private final static boolean isMotorola;

    /**
     * Keys are whole sets, so a match needs exact set equality regardless of order: {VOICE,HOME}
     * hits the {HOME,VOICE} entry, but {HOME,CELL,VOICE} has no entry.
     */
    private final static Map<Set<String>, Integer> idBySet;
    /**
     * Not the inverse of idBySet: {HOME} maps to 1, yet 1 maps back to {HOME,VOICE}, and ids 7, 8,
     * 14, 15 and 16 map to empty sets.
     */
    private final static Map<Integer, Set<String>> setById;

    /**
     * Lower-case keys, since idOfName lower-cases its input; both "tty_tdd" and "tty/tdd" give 16.
     */
    private final static Map<String, Integer> idByName;
    /**
     * Read by labelFor; 16 is shown as "TTY/TDD", which is neither of its lookup spellings.
     */
    private final static Map<Integer, String> nameById;

    /**
     * Read only by idOfAlias, which looks keys up without case folding.
     */
    private final static Map<String, Integer> idByAlias;

    private final static Map<Set<String>, String> labelBySet;

    /**
     * Read by isKnown; VIDEO, PCS and RADIO count as known although idBySet has no entry for any
     * of them alone.
     */
    private final static Set<String> knownTypes;

    static {
        isMotorola = "Motorola".equalsIgnoreCase(Build.MANUFACTURER);
        idBySet = new HashMap<>();
        setById = new HashMap<>();
        idByName = new HashMap<>();
        nameById = new HashMap<>();
        idByAlias = new HashMap<>();
        labelBySet = new HashMap<>();

        idBySet.put(setOf("HOME"), 1);

        idBySet.put(setOf("CELL"), 2);
        idBySet.put(setOf("CELL", "HOME"), 2);
        idBySet.put(setOf("CELL", "PREF"), 2);

        idBySet.put(setOf("FAX", "HOME"), 5);

        idBySet.put(setOf("CELL", "VOICE"), 2);
        // This exact three-label set gives 0 while {CELL,VOICE} gives 2; its display text comes
        // from labelBySet.
        idBySet.put(setOf("CELL", "VOICE", "IPHONE"), 0);
        idBySet.put(setOf("HOME", "VOICE"), 1);
        idBySet.put(setOf("WORK", "VOICE"), 3);
        idBySet.put(setOf("CELL", "VOICE", "PREF"), 2);
        idBySet.put(setOf("HOME", "VOICE", "PREF"), 1);
        idBySet.put(setOf("WORK", "VOICE", "PREF"), 3);
        idBySet.put(setOf("WORK"), 3);

        idBySet.put(setOf("CELL", "WORK"), 17);

        idBySet.put(setOf("PAGER", "WORK"), 18);

        idBySet.put(setOf("FAX", "WORK"), 4);

        idBySet.put(setOf("PAGER"), 6);
        idBySet.put(setOf("PAGER", "HOME"), 6);

        idBySet.put(setOf("VOICE"), 7);
        idBySet.put(setOf("MSG"), 0);

        idBySet.put(setOf("CAR"), 9);
        idBySet.put(setOf("CAR", "VOICE"), 9);

        idBySet.put(setOf("ISDN"),11);

        // PREF alone and MAIN both give 12, while PREF next to HOME or WORK keeps that type's id.
        idBySet.put(setOf("PREF"), 12);
        idBySet.put(setOf("MAIN"), 12);
        idBySet.put(setOf("VOICE", "PREF"), 12);
        idBySet.put(setOf("PREF", "HOME"), 1);
        idBySet.put(setOf("PREF", "WORK"), 3);

        idBySet.put(setOf("FAX"), 13);

        idBySet.put(setOf("BBS"), 0);
        idBySet.put(setOf("MODEM"), 0);

        // type sets with id 0 that still have a fixed label
        labelBySet.put(setOf("CELL", "VOICE", "IPHONE"), "iPhone");
        labelBySet.put(setOf("MSG"), "Msg");
        labelBySet.put(setOf("BBS"), "BBS");
        labelBySet.put(setOf("MODEM"), "Modem");

        setById.put(1, setOf("HOME", "VOICE"));
        setById.put(2, setOf("CELL", "VOICE"));
        setById.put(3, setOf("WORK", "VOICE"));
        setById.put(4, setOf("FAX", "WORK"));
        setById.put(5, setOf("FAX", "HOME"));
        setById.put(6, setOf("PAGER"));
        setById.put(7, setOf());
        setById.put(8, setOf());
        setById.put(9, setOf("CAR"));
        setById.put(10, setOf("WORK", "VOICE"));
        setById.put(11, setOf("ISDN"));
        setById.put(12, setOf("PREF", "VOICE"));
        setById.put(13, setOf("FAX"));
        setById.put(14, setOf());
        setById.put(15, setOf());
        setById.put(16, setOf());
        setById.put(17, setOf("CELL", "WORK", "VOICE"));
        setById.put(18, setOf("PAGER", "WORK"));
        setById.put(19, setOf("VOICE"));
        setById.put(20, setOf("CELL"));

        final Integer id_Callback = 8; idByName.put("callback", id_Callback);
        final Integer id_Company = 10; idByName.put("company", id_Company);
        final Integer id_Radio = 14; idByName.put("radio", id_Radio);
        final Integer id_Telex = 15; idByName.put("telex", id_Telex);
        final Integer id_TtyTdd = 16; idByName.put("tty_tdd", id_TtyTdd); idByName.put("tty/tdd", id_TtyTdd);
        final Integer id_Assistant = 19; idByName.put("assistant", id_Assistant);
        idByName.put("mms", 20);

        // On other devices idOfName("ptt") returns 0 and toId maps {VOICE,RADIO} to the fallback
        // 7.
        if (isMotorola) {
            idByName.put("ptt", 100);
            idBySet.put(setOf("VOICE", "RADIO"), 100);
        }

        nameById.put(id_Callback, "callback");
        nameById.put(id_Company, "company");
        nameById.put(id_Radio, "radio");
        nameById.put(id_Telex, "telex");
        nameById.put(id_TtyTdd, "TTY/TDD");
        nameById.put(id_Assistant, "assistant");
        nameById.put(20, "mms");

        if (isMotorola) {
            nameById.put(100, "PTT");
        }

        idByAlias.put("iphone", 2);

        knownTypes = setOf("HOME", "WORK", "PREF", "VOICE", "FAX", "MSG", "CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO", "PCS", "RADIO");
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

    /**
     * For id 0 it returns the caller's original specifier, otherwise nameById's entry; an id found
     * only in setById, such as 2, gives null.
     */
    public static String labelFor(int id, String origSpecifier) {
        if (id == 0) {
            return origSpecifier;
        } else {
            return (String) nameById.get(id);
        }
    }

    @Override
    public boolean isKnown(String label) {
        // Locale.ENGLISH makes the upper-casing independent of the device locale; a null label
        // throws NullPointerException.
        return knownTypes.contains(label.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public Integer toId(Set<String> labels) {
        // Trace: {WORK,VOICE,PREF} matches directly and gives 3; {CELL,FAX,PREF} has no entry,
        // PREF is dropped, {CELL,FAX} has none either, so the result is 7.
        if (labels == null) {
            return 7;
        } else {
            Integer id = idBySet.get(labels);
            // retry without PREF; note that this removes it from the given set
            if ((id == null) && labels.contains("PREF")) {
                labels.remove("PREF");
                id = idBySet.get(labels);
            }
            return id == null ? 7 : id;
        }
    }

    @Override
    public Set<String> toSet(Integer id) {
        // Both null and an unmapped id give id 7's empty set; toSet(100) gives it too, because
        // setById never holds 100.
        return id == null ? setById.get(7) :  setById.get(id) != null ? setById.get(id) : setById.get(7);
    }

    public static int idOfAlias(String type) {
        final Integer n = idByAlias.get(type);
        // A null or unknown alias gives 0.
        return n != null ? n : 0;
    }

    public static int idOfName(String type) {
        int id = 0;
        if (type != null) {
            // Lower-casing with Locale.ENGLISH lets "Callback" or "TTY/TDD" match; null or unknown
            // names give 0.
            final Integer n = idByName.get(type.toLowerCase(Locale.ENGLISH));
            if (n != null) {
                id = n;
            }
        }
        return id;
    }

    public static String describe(Set<String> labels) {
        // A null set gives "Custom".
        if (labels == null) {
            return "Custom";
        } else {
            // The lookup uses normalize(labels), but the fallback joins the labels as given, with
            // commas, in the set's iteration order.
            String short_ = labelBySet.get(normalize(labels));
            if (short_ != null) {
                return short_;
            } else {
                return join(",", labels);
            }
        }
    }

}
