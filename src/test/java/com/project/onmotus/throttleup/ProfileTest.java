/*
 * Builds ProfileActivity with Robolectric and checks two things: the contact icon starts an
 * ACTION_VIEW intent for a chat link, and the user name field stays disabled until the edit icon
 * is clicked.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTestBase {

    @Test
    public void contactOpensTheChatLinkAndEditEnablesTheName() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profileSocialWhatsapp).performClick();
        // Robolectric records the started intent instead of launching it, so its action and data
        // can be read here.
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertTrue(chat.getData().toString().startsWith("https://api.whatsapp.com/send"));

        assertFalse(profile.findViewById(R.id.profileUserName).isEnabled());
        profile.findViewById(R.id.profileWindowEdit).performClick();
        assertTrue(profile.findViewById(R.id.profileUserName).isEnabled());
    }
}
