package app.data;

import android.content.Context;

/**
 * Loader lifecycle under the names the stores' live data use: activate when started,
 * deactivate when reset, load in the background, setValue to deliver.
 */
public abstract class LiveDataBase<D> extends LiveDataObserver<D> {

    public LiveDataBase(Context context) {
        super(context);
    }

    public abstract D load();

    /**
     * Calls super.deliverResult directly. Calling deliverResult here would recurse, since
     * deliverResult calls setValue.
     */
    public void setValue(D value) {
        super.deliverResult(value);
    }

    public void activate() {
    }

    public void deactivate() {
    }

    @Override
    public final D loadInBackground() {
        return load();
    }

    @Override
    public final void deliverResult(D value) {
        setValue(value);
    }

    /**
     * No load is forced here; a load starts only if activate starts one.
     */
    @Override
    protected final void onStartLoading() {
        activate();
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        // Any running load is cancelled before deactivate runs.
        onStopLoading();
        deactivate();
    }
}
