package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Retained task fragment which waits two seconds before notifying the activity.
 */
public class SplashDelayFragment extends Fragment
{
    /** The state of the fragment when created but not yet started. */
    private static final int SPLASH_DELAY_UNINITED  = 1;
    /** The state after {@link #invocationSucceeded()} has been called. */
    private static final int SPLASH_DELAY_ACTIVE    = 2;
    /** The state after the {@link DelayTask} completes. */
    private static final int SPLASH_DELAY_FINISHED  = 3;
    /** The state after the activity has been notified. */
    private static final int SPLASH_DELAY_COMPLETED = 4;

    public static final String TAG = "splashDelayTask";

    public int state = SPLASH_DELAY_UNINITED;

    /**
     * @return true if the delay has not been started yet.
     */
    public boolean canStart()
    {
        if(this.state == SPLASH_DELAY_UNINITED) {
            return true;
        }
        return false;
    }

    /**
     * Launch the delay task once {@link #canStart()} has returned true.
     */
    public void invocationSucceeded()
    {
        this.state = SPLASH_DELAY_ACTIVE;
        // The task is an inner class so that onPostExecute can update this fragment's state when
        // it finishes.
        new DelayTask().execute();
    }

    /**
     * The callback interface which gets called when the delay task completes.
     */
    public interface SplashDelayListener {

        /**
         * Called once the delay has finished.
         */
        void onSplashDelayFinished();

    }

    @Override
    public final void onStart()
    {
        super.onStart();
        this.notifyListener(this.getActivity());
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        this.notifyListener(this.getActivity());
    }

    /**
     * Tell the Activity that the delay period has finished.
     * @param activity The instance of the client Activity.
     */
    public final void notifyListener(Activity activity)
    {
        if(this.isAdded() && activity instanceof SplashDelayListener) {
            SplashDelayListener listener = (SplashDelayListener) activity;
            switch(this.state) {
                case SPLASH_DELAY_FINISHED:
                    // The state moves to COMPLETED before the callback, so a repeated onStart or
                    // onResume cannot launch the library twice.
                    this.state = SPLASH_DELAY_COMPLETED;
                    listener.onSplashDelayFinished();
                    break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    /**
     * Wait a short interval before completing.
     */
    public final class DelayTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public final Void doInBackground(Void... params)
        {
            try {
                // After an interrupt the task still finishes, so the splash simply ends early.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final void onPostExecute(Void result)
        {
            // Only an ACTIVE fragment advances; if there is no activity yet, FINISHED stays
            // pending until onStart or onResume delivers it.
            if(state == SPLASH_DELAY_ACTIVE) {
                state = SPLASH_DELAY_FINISHED;
                notifyListener(getActivity());
            }
        }

    }
}
