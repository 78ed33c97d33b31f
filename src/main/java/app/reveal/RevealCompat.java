package app.reveal;

import android.os.Build;

/**
 * Holds the method of revealing content used on the running device.
 */
public final class RevealCompat {
    /**
     * The device OS should always use FRAMEWORK type if it is Lollipop or higher.
     */
    public static final int REVEAL_MODE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    RevealMode.FRAMEWORK : RevealMode.COMPAT;

    /* package */ static final class RevealMode {
        /**
         * Plain int constants rather than an enum; REVEAL_MODE is fixed when the class loads and
         * never changes afterwards.
         */
        public static final int COMPAT = 1;
        public static final int FRAMEWORK = 2;
    }
}
