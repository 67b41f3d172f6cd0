/*
 * Shows the about screen: a header whose menu button opens the navigation drawer, a build line
 * with the app version, and buttons that open a website, a contact email or the privacy policy
 * through IntentHelper. The screen reports itself as at home level, so leaving it with back or
 * finish sends the exit broadcast. Every base activity still registered for that broadcast then
 * finishes.
 */
package com.zalvira.wearei3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.helpers.IntentHelper;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;

public class AboutActivity extends AppSectionHomeActivity {

    private DrawerLayout navigationDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // hide the default window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must come after requestWindowFeature, which throws once content has been set.
        setContentView(R.layout.about_activity);

        ((MainApplication) getApplication()).getDefaultTracker();

        setupHeader();
        // Kept in a field so the left header button can toggle the same drawer.
        navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(this);

        TextView developedByTextView = findViewById(R.id.aboutScreenDevelopedByTextView);
        // The app version fills the format resource, and the whole line is upper-cased before it
        // is shown.
        String text = String.format(
                getString(R.string.about_screen_build_format),
                ZalviRaHelper.getAppVersion(this));
        developedByTextView.setText(text.toUpperCase());
    }

    /**
     * Public with a single View parameter, the signature Android needs for a click handler named
     * in a layout.
     */
    public void buttonLeftClick(View view) {
        NavigationDrawerHelper.toggleDrawer(navigationDrawer);
    }

    public void onZalviRaButtonClick(View view) {
        IntentHelper.launchWebsiteIntent(
                this,
                getString(R.string.app_label),
                getString(R.string.dublin_bus_website));
    }

    public void onContactUsButtonClick(View view) {
        // The email subject embeds the app version, built the same way as the build line.
        String subject = String.format(
                getString(R.string.about_screen_contact_email_subject_format),
                ZalviRaHelper.getAppVersion(this));
        IntentHelper.launchEmailIntent(
                this,
                getString(R.string.dublin_bus_contact_email_address),
                subject);
    }

    public void onPrivacyPolicyButtonClick(View view) {
        IntentHelper.launchWebsiteIntent(
                this,
                getString(R.string.about_screen_privacy_policy_caption),
                getString(R.string.privacy_policy_website));
    }

    /**
     * Configures the shared header: the left button becomes the menu button, and the right button
     * is hidden but still takes up space (INVISIBLE). Its subtitle is removed from the layout
     * (GONE), and the title text is set.
     */
    private void setupHeader() {
        ImageButton leftImageButton = (ImageButton) findViewById(R.id.buttonLeft);
        ImageButton rightImageButton = (ImageButton) findViewById(R.id.buttonRight);
        TextView textView = (TextView) findViewById(R.id.textview);
        TextView rightSubtitle = (TextView) findViewById(R.id.buttonRight_subtitle);

        leftImageButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_selector));
        leftImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
        leftImageButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.INVISIBLE);
        rightSubtitle.setVisibility(View.GONE);
        textView.setText(R.string.about_this_app_title);
    }

    /**
     * Home level, so back and finish both send the exit broadcast.
     */
    @Override
    protected boolean isActivityAtHomeLevel() {
        return true;
    }
}
