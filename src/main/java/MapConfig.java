// MapConfig — dimension/flag constants: tile size and the number of tiles
// and pixels needed to cover a 128x160 screen.
//
public final class MapConfig {
    static int tileWidth = 16;
    static int tileHeight = 16;
    static int mapSize = 33;
    static int shadowLevel = 2;
    static int spriteLayer = 3;

    /**
     * Ceiling division: (128 + 16 - 1) / 16 = 8 columns, and 10 rows for 160.
     */
    private static final int viewCols = ((128 + tileWidth) - 1) / tileWidth;
    private static final int viewRows = ((160 + tileHeight) - 1) / tileHeight;
    /**
     * One extra tile per axis covers the partial edge tiles of a scrolled view: 9 by 11 tiles.
     */
    public static final int viewTilesX = viewCols + 1;
    public static final int viewTilesY = viewRows + 1;
    /**
     * These finals are fixed at class initialization, so later changes to tileWidth or tileHeight
     * do not update them: 144 by 176 pixels.
     */
    public static final int viewPixelW = viewTilesX * tileWidth;
    public static final int viewPixelH = viewTilesY * tileHeight;

    static boolean visible = true;
    static boolean loaded = true;
    static int maxItems = 256;
}
