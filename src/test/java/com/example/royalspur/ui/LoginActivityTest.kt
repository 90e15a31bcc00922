/*
 * Checks that LoginActivity, with no saved login, shows its form and that tapping Log in with
 * empty fields toasts the username prompt, without starting the backend.
 */
package com.example.royalspur.ui

import android.view.View
import android.widget.Button
import com.example.royalspur.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun launcherShowsFormAndAsksForUsername() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etUsername).visibility)
        activity.findViewById<Button>(R.id.btnLogin).performClick()

        assertEquals("Enter username", ShadowToast.getTextOfLatestToast())
    }
}
