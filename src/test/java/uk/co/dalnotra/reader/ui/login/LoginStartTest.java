/*
 * Checks which fragment LoginActivity puts in its container at launch: the login form with a
 * visible e-mail field when no token is stored, and the splash when one is.
 */
package uk.co.dalnotra.reader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.login.LoginSplashFragment;
import app.login.LoginXpFragment;
import uk.nimbl.hackneyvs.R;

/** The launcher on a fresh install shows the login form; with a stored auth token, the splash. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    private Fragment startAndGetContent() {
        // setup takes the activity to resumed, so the container's fragment has been added and has
        // a view.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        return c.get().getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
    }

    @Test
    public void freshInstallShowsLoginForm() {
        Fragment f = startAndGetContent();
        assertTrue(f instanceof LoginXpFragment);
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.email).getVisibility());
    }

    @Test
    public void storedTokenShowsSplash() {
        Context context = RuntimeEnvironment.getApplication();
        // Written straight into the preferences file named reader, with a synchronous commit;
        // Robolectric gives each test a fresh application, so this token does not reach the other
        // test.
        context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", "t0").commit();
        assertTrue(startAndGetContent() instanceof LoginSplashFragment);
    }
}
