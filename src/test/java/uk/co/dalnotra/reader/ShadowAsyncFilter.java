package uk.co.dalnotra.reader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Filters on a background thread and publishes later, as Android does; Robolectric's own shadow filters at once
 * (registered in robolectric.properties).
 */
@Implements(Filter.class)
public class ShadowAsyncFilter {
    @RealObject
    Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        // @Direct calls Filter's own filter, which hands the work to its background thread. A
        // plain call would come back into this shadow.
        reflector(FilterReflector.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
