package util;

/**
 * Receives each animated value.
 */
public interface ValueTarget {
    /**
     * Called with each value in turn; the implementation applies it.
     */
    void setValue(float value);
}
