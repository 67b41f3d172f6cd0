/*
 * Launches outside apps and the in-app web screen. launchEmailIntent builds an ACTION_SEND
 * plain-text intent through getEmailIntent, adds the recipient and subject, and checks with
 * deviceCanHandleIntent before starting it, showing an explanatory dialog otherwise.
 * launchWebsiteIntent starts WebActivity directly with the URL and title as extras.
 */
package com.zalvira.wearei3.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.activities.WebActivity;

public class IntentHelper {

    public static boolean deviceCanHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what startActivity resolves against.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void launchEmailIntent(Context context, String address, String subject) {
        // The base intent carries an empty subject, and a few lines below EXTRA_EMAIL is replaced
        // with the array form.
        Intent emailIntent = getEmailIntent(address, "");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
        // With an empty or null subject, the empty subject from getEmailIntent stays.
        if (!TextUtils.isEmpty(subject))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Starting an intent that nothing can handle would throw, so the check comes first and a
        // dialog is shown instead.
        if (deviceCanHandleIntent(context, emailIntent)) {
            context.startActivity(emailIntent);
        } else {
            DialogHelper.showDialog(context, R.string.no_email_application_title, R.string.no_email_application_message);
        }
    }

    public static void launchWebsiteIntent(Context context, String TitleMessage, String websiteUrl) {
        Intent intent = new Intent(context, WebActivity.class);
        // Passed under the keys "WEBVIEW_URL" and "TITLE_MESSAGE", with no check that the URL is
        // non-empty.
        intent.putExtra("WEBVIEW_URL", websiteUrl);
        intent.putExtra("TITLE_MESSAGE", TitleMessage);
        context.startActivity(intent);
    }

    private static Intent getEmailIntent(final String address, String subject) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_EMAIL, address);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The text/plain type lets any app that handles plain-text sends match, not only mail
        // apps.
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_TEXT, "");
        return mailIntent;
    }
}
