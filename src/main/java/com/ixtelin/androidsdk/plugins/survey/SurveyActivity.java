/*
 * Hosts one survey: onCreate gives SurveyStyles its resources, builds a bare container and adds a
 * SurveyFragment into it. showThankYou replaces the whole screen with a web page, and the back key
 * logs the page it was pressed on before closing. The fragment in the container must implement
 * PageTitleProvider, because onBackPressed casts it without a check.
 */
package com.ixtelin.androidsdk.plugins.survey;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtelin.androidsdk.core.Attributes;
import com.ixtelin.androidsdk.core.IxtelinSDK;
import com.ixtelin.androidsdk.plugins.survey.fragments.SurveyFragment;

import org.json.JSONException;

/**
 * Shows a survey. Started with the extras "uiJson", "uuid", "name" and "layoutType", which become
 * the arguments of its SurveyFragment.
 */
public class SurveyActivity extends Activity {

    public interface PageTitleProvider {
        String getTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the fragment is made, because SurveyStyles.parseColor falls back to
        // these resources and reads them from a static field.
        SurveyStyles.setResources(getResources());
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.apx_survey_container);
        setContentView(container);
        // After a recreation the fragment manager restores the fragment it already holds, so
        // adding one here as well would stack two surveys.
        if (savedInstanceState == null) {
            SurveyFragment fragment = new SurveyFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.apx_survey_container, fragment).commit();
        }
    }

    /**
     * Puts the completion screen, the page at the config's "completion_url", in place of the survey.
     */
    public void showThankYou() {
        WebView page = new WebView(this);
        try {
            // The config is parsed again from the intent; uuid and name are passed as null because
            // reading the URL does not need them. JSON that fails to parse closes the activity
            // instead.
            page.loadUrl(new SurveyConfig(getIntent().getStringExtra("uiJson"), null, null).getCompletionUrl());
        } catch (JSONException e) {
            finish();
            return;
        }
        setContentView(page);
    }

    @Override
    public void onBackPressed() {
        PageTitleProvider survey = (PageTitleProvider) getFragmentManager().findFragmentById(R.id.apx_survey_container);
        // The survey's container is gone once the thank-you screen shows.
        if (survey != null && findViewById(R.id.apx_survey_container) != null) {
            Attributes attributes = new Attributes();
            attributes.putAttribute("survey_id", getIntent().getStringExtra("uuid"));
            attributes.putAttribute("where", survey.getTitle());
            IxtelinSDK.logAppEvent("apx_survey_back_pressed", attributes);
        }
        finish();
    }
}
