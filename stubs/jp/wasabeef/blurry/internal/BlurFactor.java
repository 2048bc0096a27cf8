package jp.wasabeef.blurry.internal;

/**
 * Stand-in for Blurry's blur options: the size of the result and the blur radius, the only
 * fields the editor sets. Blurry's own Blur runs on RenderScript, which does nothing under
 * Robolectric, so this project ships its own (see Blur).
 */
public class BlurFactor {
    public int width;
    public int height;
    public int radius;
}
