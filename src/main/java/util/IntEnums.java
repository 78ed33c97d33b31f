package util;

public final class IntEnums {
    /** Positions 1..count, as the column-position helpers take them. */
    public static int[] values(int count) {
        // count 3 gives {1, 2, 3}; 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        int[] positions = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = i + 1;
        }
        return positions;
    }
}
