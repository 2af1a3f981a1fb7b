/*
 * Groups attribute IDs into integer arrays built once when the class initializes. The arrays are
 * public, so callers see each position in the order written here.
 */
package ui.attrs;

public abstract class AttrIds {
    public static final int[] basicAttrs;
    public static final int[] colorAttrs;
    public static final int[] iconAttrs;
    public static final int[] sizeAttrs;
    public static final int[] styleAttrs;
    public static final int[] textAttrs;

    static {
        // Eight consecutive IDs; the last two also appear in sizeAttrs.
        styleAttrs = new int[]{
                2130969147,
                2130969148,
                2130969149,
                2130969150,
                2130969151,
                2130969152,
                2130969153,
                2130969154,
        };

        // Kept in ascending order; its seventh entry also appears in sizeAttrs.
        colorAttrs = new int[]{
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130969145,
                2130969155,
                2130969156,
                2130969157,
                2130969968
        };

        // Its first entry is shared with iconAttrs.
        basicAttrs = new int[]{
                16843173,
                16843551,
                16844359,
                2130968624,
                2130969277
        };

        // Holds no new IDs: two come from styleAttrs and one from colorAttrs, so the same
        // attribute can be reached through more than one array.
        sizeAttrs = new int[]{
                2130969153,
                2130969154,
                2130969156,
        };

        // Twelve IDs, kept in ascending order like the other arrays.
        textAttrs = new int[]{
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051,
        };

        iconAttrs = new int[]{
                16843173,
                16844052,
        };
    }
}
