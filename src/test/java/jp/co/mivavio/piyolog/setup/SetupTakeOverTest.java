package jp.co.mivavio.piyolog.setup;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.SignInButton;

import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Setup > Take over (job 22) opens with its Google sign-in button. */
@RunWith(RobolectricTestRunner.class)
public class SetupTakeOverTest {

    @Test
    public void takeOverOpens() {
        SetupTakeOverActivity a = Robolectric.buildActivity(SetupTakeOverActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.google_sign_in_button) instanceof SignInButton);
    }
}
