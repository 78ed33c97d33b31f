package state;

/**
 * Process-wide flags shared between the background services and the UI.
 */
public final class AppState {
    /**
     * Set when a publication has been (re)installed, so that screens showing publication data
     * reload it instead of using what they have cached.
     */
    public static volatile boolean forceRefresh = false;
}
