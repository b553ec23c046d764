package com.torrovik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void showsTheLoginFormWhenLoggedOut() {
        TestServer.start();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View form = activity.findViewById(R.id.login_form);
        Wait.until(() -> form.getVisibility() == View.VISIBLE);
        assertNotNull(activity.findViewById(R.id.username));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }
}
