/*
 * Holds a flat table of named int constants for other code to read by name; the class declares no
 * methods and keeps no state beyond these static fields. Most values are written as literals,
 * while the last five are copied from fields of the generated R.string class, so those five follow
 * whatever value that class assigns. Each literal field is static final int, which makes it a
 * compile-time constant that the compiler copies into every reader. Changing one of those values
 * therefore has no effect on code that is not recompiled.
 */
package app.ids.main;

/**
 * Declared final so it cannot be subclassed; the only constructor is the default one, and an
 * instance would hold no state, since every field is static.
 */
public final class ResourceIdGroupK {

    /**
     * The numbering in the names does not follow the values: RES_ID_1 is 2131755132 while RES_ID_2
     * is 2131755318. Two rising series interleave down the list, so a name's suffix says nothing
     * about where its value sits.
     */
    public static final int RES_ID_1 = 2131755132;

    public static final int RES_ID_2 = 2131755318;

    public static final int RES_ID_3 = 2131755134;

    public static final int RES_ID_4 = 2131755319;

    public static final int RES_ID_5 = 2131755135;

    public static final int RES_ID_6 = 2131755321;

    public static final int RES_ID_7 = 2131755136;

    public static final int RES_ID_8 = 2131755324;

    public static final int RES_ID_9 = 2131755137;

    public static final int RES_ID_10 = 2131755326;

    public static final int RES_ID_11 = 2131755138;

    public static final int RES_ID_12 = 2131755335;

    public static final int RES_ID_13 = 2131755140;

    public static final int RES_ID_14 = 2131755336;

    public static final int RES_ID_15 = 2131755144;

    public static final int RES_ID_16 = 2131755337;

    public static final int RES_ID_17 = 2131755145;

    public static final int RES_ID_18 = 2131755338;

    public static final int RES_ID_19 = 2131755146;

    public static final int RES_ID_20 = 2131755339;

    public static final int RES_ID_21 = 2131755147;

    public static final int RES_ID_22 = 2131755348;

    public static final int RES_ID_23 = 2131755148;

    public static final int RES_ID_24 = 2131755353;

    public static final int RES_ID_25 = 2131755149;

    public static final int RES_ID_26 = 2131755367;

    public static final int RES_ID_27 = 2131755150;

    public static final int RES_ID_28 = 2131755370;

    public static final int RES_ID_29 = 2131755152;

    public static final int RES_ID_30 = 2131755372;

    public static final int RES_ID_31 = 2131755153;

    public static final int RES_ID_32 = 2131755380;

    public static final int RES_ID_33 = 2131755154;

    public static final int RES_ID_34 = 2131755381;

    public static final int RES_ID_35 = 2131755155;

    public static final int RES_ID_36 = 2131755390;

    public static final int RES_ID_37 = 2131755156;

    public static final int RES_ID_38 = 2131755391;

    public static final int RES_ID_39 = 2131755157;

    public static final int RES_ID_40 = 2131755440;

    public static final int RES_ID_41 = 2131755158;

    public static final int RES_ID_42 = 2131755443;

    public static final int RES_ID_43 = 2131755159;

    public static final int RES_ID_44 = 2131755445;

    public static final int RES_ID_45 = 2131755160;

    public static final int RES_ID_46 = 2131755446;

    public static final int RES_ID_47 = 2131755170;

    public static final int RES_ID_48 = 2131755447;

    public static final int RES_ID_49 = 2131755175;

    public static final int RES_ID_50 = 2131755451;

    public static final int RES_ID_51 = 2131755177;

    public static final int RES_ID_52 = 2131755452;

    /**
     * At 2131755036, RES_ID_53 is smaller than every value listed before it, so the list is not
     * sorted by value. Code looking up a name from a value cannot rely on order or binary search
     * and must scan or build its own map.
     */
    public static final int RES_ID_53 = 2131755036;

    public static final int RES_ID_54 = 2131755185;

    public static final int RES_ID_55 = 2131755454;

    public static final int RES_ID_56 = 2131755043;

    public static final int RES_ID_57 = 2131755197;

    public static final int RES_ID_58 = 2131755455;

    public static final int RES_ID_59 = 2131755046;

    public static final int RES_ID_60 = 2131755200;

    public static final int RES_ID_61 = 2131755508;

    public static final int RES_ID_62 = 2131755047;

    public static final int RES_ID_63 = 2131755205;

    public static final int RES_ID_64 = 2131755523;

    public static final int RES_ID_65 = 2131755051;

    public static final int RES_ID_66 = 2131755212;

    public static final int RES_ID_67 = 2131755528;

    public static final int RES_ID_68 = 2131755052;

    public static final int RES_ID_69 = 2131755215;

    public static final int RES_ID_70 = 2131755529;

    public static final int RES_ID_71 = 2131755053;

    public static final int RES_ID_72 = 2131755216;

    public static final int RES_ID_73 = 2131755532;

    public static final int RES_ID_74 = 2131755060;

    public static final int RES_ID_75 = 2131755217;

    public static final int RES_ID_76 = 2131755540;

    public static final int RES_ID_77 = 2131755061;

    public static final int RES_ID_78 = 2131755219;

    public static final int RES_ID_79 = 2131755541;

    public static final int RES_ID_80 = 2131755064;

    public static final int RES_ID_81 = 2131755220;

    public static final int RES_ID_82 = 2131755542;

    public static final int RES_ID_83 = 2131755065;

    public static final int RES_ID_84 = 2131755221;

    public static final int RES_ID_85 = 2131755543;

    public static final int RES_ID_86 = 2131755066;

    public static final int RES_ID_87 = 2131755225;

    public static final int RES_ID_88 = 2131755544;

    public static final int RES_ID_89 = 2131755069;

    /**
     * From RES_ID_90 on, the second series restarts near 2131755298, below its previous entry of
     * 2131755545, which is another reason the name order gives no value order.
     */
    public static final int RES_ID_90 = 2131755298;

    public static final int RES_ID_91 = 2131755545;

    public static final int RES_ID_92 = 2131755079;

    public static final int RES_ID_93 = 2131755299;

    public static final int RES_ID_94 = 2131755080;

    public static final int RES_ID_95 = 2131755301;

    public static final int RES_ID_96 = 2131755081;

    public static final int RES_ID_97 = 2131755302;

    public static final int RES_ID_98 = 2131755082;

    public static final int RES_ID_99 = 2131755303;

    public static final int RES_ID_100 = 2131755083;

    public static final int RES_ID_101 = 2131755304;

    public static final int RES_ID_102 = 2131755088;

    public static final int RES_ID_103 = 2131755306;

    public static final int RES_ID_104 = 2131755091;

    public static final int RES_ID_105 = 2131755307;

    public static final int RES_ID_106 = 2131755096;

    public static final int RES_ID_107 = 2131755308;

    public static final int RES_ID_108 = 2131755116;

    public static final int RES_ID_109 = 2131755311;

    public static final int RES_ID_110 = 2131755117;

    public static final int RES_ID_111 = 2131755312;

    public static final int RES_ID_112 = 2131755120;

    public static final int RES_ID_113 = 2131755314;

    public static final int RES_ID_114 = 2131755121;

    public static final int RES_ID_115 = 2131755316;

    public static final int RES_ID_116 = 2131755131;

    public static final int RES_ID_117 = 2131755317;

    /**
     * From here on the fields hold references to R.string instead of literals, so their values
     * come from the resource build. Whether the compiler inlines them depends on how that
     * generated class declares its fields.
     */
    public static final int SYNC_REQUESTED = com.taltevel.auerswald.R.string.sync_requested;

    public static final int APP_ON_SD_WARNING_MESSAGE = com.taltevel.auerswald.R.string.app_on_sd_warning_message;

    /**
     * These lower-case names are used as they stand; renaming them to match the other fields
     * breaks every reader that refers to these exact identifiers.
     */
    public static final int addressbooks_authority = com.taltevel.auerswald.R.string.addressbooks_authority;

    public static final int default_date_format = com.taltevel.auerswald.R.string.default_date_format;

    public static final int verifier_class = com.taltevel.auerswald.R.string.verifier_class;
}
