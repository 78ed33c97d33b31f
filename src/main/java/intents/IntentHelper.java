package intents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Finds the "dispatch intent" a launch may carry: another component of this app asks to be
 * opened after login, in place of the library.
 */
public final class IntentHelper {
    /** Extra holding the dispatch intent (a Parcelable Intent). */
    public static final String EXTRA_DISPATCH_INTENT = "uk.co.dalnotra.reader.dispatchintent";

    public final Activity activity;

    /** Runs while the activity is being constructed, so no Context call is made here. */
    public IntentHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return the dispatch intent of launchIntent, or null if there is none. Only an intent that
     * names a component of this package is accepted.
     */
    public Intent resolveIntent(Intent launchIntent) {
        // A null launch intent is allowed and simply means there is nothing to dispatch.
        if (launchIntent == null) {
            return null;
        }
        Intent dispatch = launchIntent.getParcelableExtra(EXTRA_DISPATCH_INTENT);
        if (dispatch == null) {
            return null;
        }
        ComponentName component = dispatch.getComponent();
        // Rejects intents with no component and components of other packages, so only this app's
        // own screens can be opened this way.
        if (component == null || !activity.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        return dispatch;
    }
}
