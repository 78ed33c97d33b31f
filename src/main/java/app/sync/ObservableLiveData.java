package app.sync;

import app.data.LiveDataBase;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Caches the last value and delivers it only while the observer is active. Nothing is delivered
 * after stopped is set.
 */
public abstract class ObservableLiveData<D> extends LiveDataBase<D> {

    public RefreshScheduler scheduler;
    public D value;

    public ObservableLiveData(DatabaseWriter writer) {
        super(BearApplication.instance);
        this.scheduler = writer.scheduler;
    }

    @Override
    public final void setValue(D value) {
        if (isReset()) {
            return;
        }
        this.value = value;
        if (isStarted()) {
            super.setValue(value);
        }
    }

    /**
     * Stops listening for database changes and drops the cached value.
     */
    @Override
    public final void deactivate() {
        // Removing the observer means database changes made while inactive mark nothing dirty.
        this.scheduler.observers.remove(this);
        this.value = null;
    }

    /**
     * Starts listening for database changes and refreshes when needed.
     */
    @Override
    public final void activate() {
        // Redeliver the cached value, if any.
        if (this.value != null && !isReset()) {
            if (isStarted()) {
                super.setValue(this.value);
            }
        }

        this.scheduler.observers.add(this);

        // contentChanged is consumed here, so one activation refreshes once even after several changes.
        boolean refreshRequired = contentChanged;
        contentChanged = false;
        processingChange |= refreshRequired;
        // A null cached value also forces a refresh, which covers the first activation and the
        // time after deactivate.
        if (refreshRequired || this.value == null) {
            forceLoad();
        }
    }
}
