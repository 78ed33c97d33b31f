package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * TextView drawn in the app's Open Sans face (assets/fonts/OpenSans-Regular.ttf). A null
 * typeface passed with a style keeps that face and applies the style to it.
 */
public class OpenSansTextView extends TextView {
    /**
     * Shared by every instance once loaded, so the asset is read only once per process.
     */
    private static Typeface openSans = null;

    public OpenSansTextView(Context context) {
        super(context);
        // A null typeface selects Open Sans; see setTypeface.
        setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // A non-null typeface is used as given, so callers can still pick another face.
        if (tf == null) {
            // Loaded once and shared by every instance.
            if (openSans == null) {
                openSans = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            }
            tf = openSans;
        }
        super.setTypeface(tf, style);
    }
}
