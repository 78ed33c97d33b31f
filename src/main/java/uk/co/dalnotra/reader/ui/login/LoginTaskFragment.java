package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import api.RegisterListener;

/**
 * Register device task fragment. Check {@link #canInvoke} before starting a task.
 */
public class LoginTaskFragment extends Fragment implements RegisterListener {

    // Simple state "machine".

    /**
     * Device registration task is not initiated yet. This is the default state.
     */
    private static final int LOGIN_TASK_UNINITED = 1;

    /**
     * Device registration task has been initiated and not yet complete.
     * onStart or onResume will notify controls to be disabled during this state.
     */
    public static final int LOGIN_TASK_ACTIVE   = 2;

    /**
     * Device registration task has been completed and not yet delivered via LoginTaskCallbacks.
     */
    public static final int LOGIN_TASK_FINISHED = 3;

    /**
     * Read by canInvoke() and deliverResult(); UNINITED -> ACTIVE -> FINISHED -> back to UNINITED
     * once the result is delivered.
     */
    public int state = LOGIN_TASK_UNINITED;
    public boolean loginSucceeded = false;
    public String authToken = null;
    public String userIdentifier = null;
    public boolean bypassLogin = false;
    public String errorMessage = null;

    public static final String TAG = "loginTaskFragment";

    /**
     * The callback interface which gets called when the device registration is complete.
     */
    public interface LoginTaskCallbacks {
        /**
         * Called if onPostExecute was called successfully in currently executing or most recently executed task
         *
         * @param authToken Token used to make Mobile API calls to the server.
         * @param userId The user identifier (or email address) to be displayed when
         *               showing bear (record) details.
         */
        void onLoginFinished(final boolean bypassLogin, final String authToken, final String userId, String codeAction);

        /**
         * Called if onPostExecute was not called, or may not have been called, in currently executing or most recently executed task
         *
         * @param messageToDisplay May be null if no suitable message is available.
         */
        void onLoginError(final String messageToDisplay);

        /**
         * Called as required to enable or disable control buttons
         *
         * @param enabled true if controls will be enabled
         */
        void setControlsEnabled(final boolean enabled);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Results that arrived while no activity was attached are delivered when the fragment
        // starts or resumes.
        deliverResult(getActivity());
    }

    @Override
    public final void onResume() {
        super.onResume();
        deliverResult(getActivity());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    /* callers */

    /**
     * Check whether a new task may be started.
     *
     * @return true if no task has been started, false if task already in progress
     */
    public boolean canInvoke() {
        if(this.state == LOGIN_TASK_UNINITED) {
            return true;
        }
        return false;
    }

    /**
     * Call this method only to confirm that the task has been started.
     * Marks the task as active and notifies the activity.
     */
    public void invocationSucceeded() {
        this.state = LOGIN_TASK_ACTIVE;
        deliverResult(getActivity());
    }

    /**
     * Deliver the delayed result to the activity.
     */
    public final void deliverResult(Activity activity) {
        // Without an attached activity implementing the callbacks, the state is left unchanged so
        // the result is delivered on a later call.
        if(this.isAdded() && activity instanceof LoginTaskCallbacks) {
            LoginTaskCallbacks callbacks = (LoginTaskCallbacks) activity;
            switch (this.state) {
                case LOGIN_TASK_UNINITED:
                    callbacks.setControlsEnabled(true);
                    break;
                case LOGIN_TASK_ACTIVE:
                    callbacks.setControlsEnabled(false);
                    break;
                case LOGIN_TASK_FINISHED:
                    if (loginSucceeded) {
                        // codeAction is always null here; a code action only reaches the activity
                        // through registration.
                        callbacks.onLoginFinished(bypassLogin, authToken, userIdentifier, null);
                    } else {
                        callbacks.onLoginError(errorMessage);
                    }
                    // Resetting after delivery lets the next canInvoke() return true and stops
                    // onStart and onResume from delivering the same result twice.
                    this.state = LOGIN_TASK_UNINITED;
                    break;
            }
        }
    }

    public LoginTaskFragment() {
        super();
    }

}
