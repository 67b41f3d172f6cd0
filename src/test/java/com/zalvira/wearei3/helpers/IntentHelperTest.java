/*
 * A single Robolectric test registers a mail activity that accepts ACTION_SEND with text/plain in
 * the shadow package manager. It then presses About's contact button and checks that the started
 * intent is a send with one recipient address.
 */
package com.zalvira.wearei3.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalvira.wearei3.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About's contact button through IntentHelper, on a device whose mail app takes plain text. */
@RunWith(RobolectricTestRunner.class)
public class IntentHelperTest {

    @Test
    public void contactUsOpensAMailAppThatTakesPlainText() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ComponentName mail = new ComponentName("mail", "mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // CATEGORY_DEFAULT is needed because implicit activity starts only resolve to filters that
        // carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(mail, filter);

        about.onContactUsButtonClick(null);
        // The shadow records the started intent without launching anything, so its action and
        // extras can be checked.
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[] {"info@transit-operator.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
