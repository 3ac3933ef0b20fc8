package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout has one; otherwise
        // getSupportActionBar may return the theme's bar or null, and the next block handles both
        // cases.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string that gets the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml lets the version string resource carry markup; the version name comes
            // from AppUtils for this activity's context.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(AndromoAboutActivity.this))));
        }

        final TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is wrapped in bold tags so that fromHtml renders it bold inside
            // the formatted sentence.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Android Publisher</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        final TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        final TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The blocks from here on fix which optional sections appear: the analytics notice,
        // profile, logo, banner and custom text are hidden, and only the separator is shown.
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        final View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        final View andromoProfile = findViewById(R.id.about_andromo);
        if (andromoProfile != null) {
            andromoProfile.setVisibility(View.GONE);
        }

        final View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        final View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        final TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in onCreate; it closes this screen instead of going to a
        // parent, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
