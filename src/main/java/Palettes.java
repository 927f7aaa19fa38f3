/**
 * Colour sets for SpriteLoader's particles: palettes[set][i] is an RGB colour.
 */
public final class Palettes
{
    /**
     * No initializer here, so this stays null until assigned.
     */
    public static int[][] palettes;
}
