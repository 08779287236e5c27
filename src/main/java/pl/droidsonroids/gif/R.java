package pl.droidsonroids.gif;

/**
 * Styleable attribute indices and arrays.
 */
public final class R {
  public final static class styleable {
    /**
     * Each index gives a position in the int array declared after it.
     */
    public static final int GifTextureView_gifSource = 0;
    public static final int GifTextureView_isOpaque = 1;
    public static final int[] GifTextureView = {2130772210, 2130772211};
    public static final int GifView_freezesAnimation = 0;
    public static final int[] GifView = {2130772212};
  }
}
