/*
 * Inflates the login splash layout without attaching it to the container and adds no behaviour
 * beyond showing that layout.
 */
package app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.nimbl.hackneyvs.R;

public class LoginSplashFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.login_splash_screen_fragment, container, false);
    }
}
