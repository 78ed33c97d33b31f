package app.reveal;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * A view whose content can be revealed in a circle; {@link RevealInfo} is the widget's centre and
 * radius.
 */
public interface RevealView extends CircularRevealWidget {

    /**
     * The reveal cache exists only between reveal start and end.
     */
    default void onRevealStart() {
        buildCircularRevealCache();
    }

    default void onRevealEnd() {
        // Must follow onRevealStart so the cache it built is released.
        destroyCircularRevealCache();
    }
}
