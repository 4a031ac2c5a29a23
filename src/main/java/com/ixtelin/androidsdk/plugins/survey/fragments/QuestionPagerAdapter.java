/*
 * Holds the QuestionBinders in page order and hands their views to BaseViewPager, which fills in
 * the pager field in setAdapter. Each binder gets a callback that enables and recolours the one
 * shared Next button whenever that page's answer changes, using colours parsed once in the
 * constructor.
 */
package com.ixtelin.androidsdk.plugins.survey.fragments;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixtelin.androidsdk.plugins.survey.R;
import com.ixtelin.androidsdk.plugins.survey.SurveyConfig;
import com.ixtelin.androidsdk.plugins.survey.SurveyStyles;
import com.ixtelin.androidsdk.plugins.survey.model.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * The question pages of a survey, one binder each. As the answers on a page change it enables Next
 * when the page may be left: a required question or a rating needs an answer.
 */
public class QuestionPagerAdapter {
    private final List<QuestionBinder> binders = new ArrayList<>();
    private final Button next;
    private final int activeColor;
    private final int inactiveColor;
    BaseViewPager pager;

    public QuestionPagerAdapter(Resources resources, SurveyConfig config, Button next) {
        this.next = next;
        // parseColor falls back to resources, so SurveyStyles.setResources must have run before
        // this constructor.
        activeColor = SurveyStyles.parseColor(config.optString("submit_active_color"), R.color.apx_submit_button_bg_color_green);
        inactiveColor = SurveyStyles.parseColor(config.optString("submit_inactive_color"), R.color.apx_submit_button_bg_color_green_inactive);
    }

    public void add(QuestionBinder binder) {
        binder.setOnAnswerChanged(() -> {
            Question question = binder.getQuestion();
            // Example: an optional several-choice page may be left with nothing checked, but an
            // optional rating page still needs a value, because type 4 is kept out of the optional
            // rule.
            boolean enabled = binder.isAnswered() || (!question.isRequired() && question.getType() != 4);
            next.setEnabled(enabled);
            SurveyStyles.applyColor(enabled ? activeColor : inactiveColor, next);
        });
        binders.add(binder);
    }

    public int getCount() {
        return binders.size();
    }

    /**
     * The page at the position, or null while it is not made.
     */
    public LinearLayout getPageView(int position) {
        // An out-of-range position gives null, which BaseViewPager.populate treats as having no
        // page to show.
        return position >= 0 && position < binders.size() ? binders.get(position).getView() : null;
    }

    LinearLayout makePage(int position) {
        // Throws for a position outside the list; populate only asks for positions from 0 to
        // getCount() - 1.
        return binders.get(position).bind();
    }

    /**
     * Lets the pager make the pages that were added since it last laid them out.
     */
    public void refresh() {
        if (pager != null) {
            pager.populate();
        }
    }
}
