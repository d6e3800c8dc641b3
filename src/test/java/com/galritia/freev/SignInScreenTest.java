package com.galritia.freev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {

    @Test
    public void launcherOpensSignInScreen() {
        SignInActivity.minimize_app = false;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galritia.freev");
        assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());

        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Sign In With Google", activity.login.getText().toString());
        assertTrue(activity.login.isEnabled());
        assertFalse(((TextView) activity.findViewById(R.id.textview_label)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }
}
