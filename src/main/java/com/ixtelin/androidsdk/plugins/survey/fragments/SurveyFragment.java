/*
 * Runs a survey as a pager of question pages and turns the user's input into a JSON response for
 * SurveyManager. onCreateView parses the SurveyConfig from the fragment arguments, adds one
 * QuestionBinder per question to the adapter and wires the Next, Skip, Back and Close buttons.
 * Every handler moves the shared currentIndex, which the other methods read to decide the button
 * state, the progress and which pages to collect. Answers are read back from the page views:
 * checked options, rating cells whose tag starts with "-", text fields, and yes/no layouts tagged
 * with the question id. collectAnswers also leaves nextQuestionId set, and the Next handler uses
 * it to jump when the survey branches, while analytics events are logged through IxtelinSDK at
 * launch, per question, on skip, close and completion.
 */
package com.ixtelin.androidsdk.plugins.survey.fragments;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtelin.androidsdk.core.IxtelinSDK;
import com.ixtelin.androidsdk.core.Attributes;
import com.ixtelin.androidsdk.core.ce.ContextEvaluator;
import com.ixtelin.androidsdk.core.utils.Logger;
import com.ixtelin.androidsdk.plugins.survey.R;
import com.ixtelin.androidsdk.plugins.survey.SurveyActivity;
import com.ixtelin.androidsdk.plugins.survey.SurveyConfig;
import com.ixtelin.androidsdk.plugins.survey.SurveyManager;
import com.ixtelin.androidsdk.plugins.survey.SurveyStyles;
import com.ixtelin.androidsdk.plugins.survey.model.Question;
import com.ixtelin.androidsdk.plugins.survey.model.RatingQuestion;
import com.ixtelin.androidsdk.plugins.survey.model.TextQuestion;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getTitle, required by SurveyActivity.PageTitleProvider, also logs the current answer and submits
 * partial responses, so each call has side effects beyond returning the label.
 */
public class SurveyFragment extends Fragment implements SurveyActivity.PageTitleProvider {

    private static final String TAG = "SurveyFragment";

    /**
     * Built in onCreateView; if parsing throws, questionCount stays -1 and the fragment finishes
     * before any handler can read this.
     */
    private SurveyConfig config;
    private List<Question> questions;
    /**
     * Holds one page per question in question order, so adapter.getPageView(i) is the page for
     * questions.get(i).
     */
    private QuestionPagerAdapter adapter;
    /**
     * Forced to true when the survey branches; animateProgress and applyStyles do nothing to the
     * progress bar while it is false.
     */
    private boolean showProgress;
    private TextView skipView;
    private Button nextButton;
    private ProgressBar progressBar;
    private ImageView closeIcon;
    private ImageView backButton;
    private CustomViewPager viewPager;
    /**
     * Stays -1 until the config is parsed; any value below 1 makes onCreateView finish the
     * activity.
     */
    private int questionCount = -1;
    /**
     * Ranges from 0 to questionCount; the Next handler sets it to questionCount to mark the end of
     * the survey and trigger the full submission.
     */
    private int currentIndex = 0;
    /**
     * Filled in applyStyles and used by updateNextButton and updateNavigation to tint the Next
     * button by its enabled state.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Wall-clock times of the last accepted click per button; -1 lets the first click through,
     * since any current time minus -1 exceeds the interval.
     */
    private long lastSkipClick = -1;
    private long lastCloseClick = -1;
    private long lastBackClick = -1;
    private long lastNextClick = -1;
    /**
     * Taken from SystemClock.elapsedRealtime when the view is created and passed to
     * SurveyManager.submit with every submission.
     */
    private long createdAt;
    private String surveyId;
    /**
     * Reassigned by several handlers to the page being read; it is not a stable reference to the
     * visible page.
     */
    private LinearLayout currentLayout;
    /**
     * Clicks on the same button closer together than this many milliseconds are ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 700;

    /**
     * Answers gathered from one page; answerIds and answerTexts grow in step for each selected
     * option, rating or non-empty text.
     */
    private static class ResponseCollector {
        JSONArray answerIds = new JSONArray();
        JSONArray answerTexts = new JSONArray();
        /**
         * Objects of option id and the extra text typed into that option.
         */
        JSONArray otherAnswers = new JSONArray();
        /**
         * Objects of text field id and typed answer, from text questions and rating follow-up
         * fields.
         */
        JSONArray textAnswers = new JSONArray();
    }

    /**
     * Question id to jump to when branching; -1 means no target, which ends the survey in the Next
     * handler.
     */
    private int nextQuestionId = -1;

    /**
     * Reads the answer on the page view for questions.get(index) by question type: 1 and 2 are
     * option lists, 5 is free text, 4 is a rating, 6 is yes/no. Other types yield an empty
     * collector. As a side effect it sets nextQuestionId, which the Next handler reads right after
     * calling it.
     */
    private ResponseCollector collectAnswers(View view, int index) {
        ResponseCollector rc = new ResponseCollector();

        try {
            Question question;
            // Reset first so a page with no selection, or one that throws, never keeps a branch
            // target from an earlier page.
            nextQuestionId = -1;
            rc.answerIds = new JSONArray();
            rc.answerTexts = new JSONArray();
            rc.otherAnswers = new JSONArray();
            rc.textAnswers = new JSONArray();

            // index must be a valid position in questions; the views looked up below are assumed
            // to exist for the question's type.
            question = questions.get(index);

            switch (question.getType()) {
                // option based questions
                case 1: case 2: {
                    LinearLayout options = view.findViewById(R.id.apx_options);
                    int noOfOptions = options.getChildCount();
                    for(int i = 0; i < noOfOptions; i++) {
                        OptionView option = (OptionView) options.getChildAt(i);
                        // The option's tag holds its answer id, stored as an Integer by the code
                        // that builds the options.
                        if(option.isChecked()) {
                            rc.answerIds.put((Integer) option.getTag());
                            TextView text = option.findViewById(R.id.apx_text);
                            rc.answerTexts.put(text.getText().toString());
                            // A non-null value is the extra text typed into an option that accepts
                            // it, recorded with the option id.
                            String otherText = option.getOtherText();
                            if (otherText != null) {
                                JSONObject other = new JSONObject();
                                other.put("id", option.getTag());
                                other.put("answer", otherText);
                                rc.otherAnswers.put(other);
                            }
                            // With several checked options the last one in view order sets the
                            // branch target.
                            if (config.isBranching()) {
                                nextQuestionId = option.getNextQuestionId();
                                // Type 2 questions clear the target again, so answering one ends a
                                // branching survey unless another page sets a target.
                                if (question.getType() == 2) {
                                    nextQuestionId = -1;
                                }
                            }

                        }
                    }
                    break;
                }
                // text based question
                case 5: {
                    collectTextAnswer(
                            view
                            .findViewById(R.id.apx_text_based_question)
                            .findViewById(R.id.apx_text_response), rc, question, false);
                    break;
                }
                // rating question
                case 4: {
                    LinearLayout ratingLayout, numbersLayout, classicLayout, stylizedLayout, specificLayout = null;
                    // A type 4 question must be a RatingQuestion, or this cast fails.
                    RatingQuestion q = (RatingQuestion) question;
                    String style = q.getStyle();
                    int scale = q.getScale();

                    // Ten-point scales use a separate layout; both layouts hold the three styled
                    // variants, only one of which matches the question.
                    if (scale != 10) {
                        //styles- numbers, classic, stylized
                        ratingLayout = view.findViewById(R.id.apx_rating);
                        numbersLayout = ratingLayout.findViewById(R.id.numbers_layout);
                        classicLayout = ratingLayout.findViewById(R.id.classic_layout);
                        stylizedLayout = ratingLayout.findViewById(R.id.stylized_layout);

                        // An unknown style leaves specificLayout null, so no rating is collected.
                        switch (style) {
                            case "numbers":
                                specificLayout = numbersLayout;
                                break;
                            case "classic":
                                specificLayout = classicLayout;
                                break;
                            case "stylized":
                                specificLayout = stylizedLayout;
                                break;
                        }
                    } else {
                        ratingLayout = view.findViewById(R.id.apx_ten_scale_rating);
                        numbersLayout = ratingLayout.findViewById(R.id.numbers_layout);
                        classicLayout = ratingLayout.findViewById(R.id.classic_layout);
                        stylizedLayout = ratingLayout.findViewById(R.id.stylized_layout);

                        switch (style) {
                            case "numbers":
                                specificLayout = numbersLayout;
                                break;
                            case "classic":
                                specificLayout = classicLayout;
                                break;
                            case "stylized":
                                specificLayout = stylizedLayout;
                                break;
                        }
                    }

                    if (specificLayout != null) {

                        int noOfOptions = specificLayout.getChildCount();
                        for (int i = 0; i < noOfOptions; i++) {
                            ViewGroup viewGroup = (ViewGroup) specificLayout.getChildAt(i);
                            int size = viewGroup.getChildCount();
                            // On the ten-point layout the style's children are rows, and each
                            // row's children are the rating cells; on other scales the children
                            // are the cells themselves.
                            if (scale == 10) {
                                for (int j = 0; j < size; j++) {
                                    ViewGroup v = (ViewGroup) viewGroup.getChildAt(j);
                                    collectNpsAnswer(v, rc, q, ratingLayout);
                                }
                            } else {
                                collectNpsAnswer(viewGroup, rc, q, ratingLayout);
                            }
                        }
                    }
                    break;
                }
                // yes or no question
                case 6: {
                    LinearLayout yesOrNoLayout, noLayout, yesLayout;
                    yesOrNoLayout = view.findViewById(R.id.apx_yes_or_no_layout);
                    noLayout = yesOrNoLayout.findViewById(R.id.apx_no_layout);
                    yesLayout = yesOrNoLayout.findViewById(R.id.apx_yes_layout);
                    // A selected yes or no layout carries the question's id as its tag; the
                    // question id itself is stored as the answer id, with the literal text as the
                    // answer text.
                    Object tag1 = noLayout.getTag();
                    Object tag2 = yesLayout.getTag();
                    // "No" is checked first, so if both layouts carry the id only "No" is
                    // recorded.
                    if (tag1 != null && ((Integer) tag1 == question.getId())) {
                        rc.answerIds.put(tag1);
                        rc.answerTexts.put("No");
                    } else if (tag2 != null && ((Integer) tag2 == question.getId())) {
                        rc.answerIds.put(tag2);
                        rc.answerTexts.put("Yes");
                    }
                    break;
                }
            }
        } catch (JSONException ignore) {

        }
        return rc;

    }

    /**
     * Records one rating cell if it is selected, adds any follow-up text, and sets nextQuestionId
     * from the question's per-rating targets when branching. Expects every cell it is given to
     * carry a String tag.
     */
    private void collectNpsAnswer(View v, ResponseCollector rc, RatingQuestion q, LinearLayout ratingLayout) {
        String tagStr = (String) v.getTag();
        // selected ratings are tagged with a leading "-"
        if (tagStr.startsWith("-")) {
            // Example: a tag of "-7" gives rating 7, stored as both the answer id and the answer
            // text.
            int rating = Integer.parseInt(tagStr.substring(tagStr.indexOf("-") + 1));
            rc.answerIds.put(rating);
            rc.answerTexts.put(rating);
            LinearLayout npsLayout = ratingLayout.findViewById(R.id.apx_nps_question);
            // The follow-up text is read only when the question has text input and the rating's
            // text section is currently visible.
            if (q.hasTextInput() && npsLayout.getVisibility() == View.VISIBLE) {
                v = npsLayout.findViewById(R.id.apx_text_based_question)
                        .findViewById(R.id.apx_text_response);
                collectTextAnswer((EditText) v, rc, q, true);
            }
            // This lookup runs after collectTextAnswer, so the rating's own target always replaces
            // what the follow-up text set.
            if (config.isBranching()) {
                JSONObject nextQuestionIds = q.getNextQuestionIds();
                String answerId = Integer.toString(rating);
                if (nextQuestionIds != null) {
                    // The targets are keyed by the rating as a string, e.g. "7"; a rating with no
                    // entry gives -1 and ends a branching survey.
                    nextQuestionId = nextQuestionIds.optInt(answerId, -1);
                } else {
                    nextQuestionId = -1;
                }
            }
        }
    }

    /**
     * Appends a typed answer, using the EditText's Integer tag as its answer id; fromRating marks
     * a follow-up field under a rating rather than a standalone text question.
     */
    private void collectTextAnswer(EditText editText, ResponseCollector rc, Question q, boolean fromRating) {
        String answer = editText.getText().toString();
        try {

            // A standalone text question branches to the "next_question_id" in its JSON whatever
            // was typed; q must then be a TextQuestion.
            if (!fromRating && config.isBranching()) {
                TextQuestion textQuestion = (TextQuestion) q;
                JSONObject json = textQuestion.getJson();
                nextQuestionId = json.optInt("next_question_id", -1);
            }

            // Blank input adds nothing, so an empty text page contributes no response in
            // submitSurvey.
            if (answer.length() > 0) {
                rc.answerIds.put((Integer) editText.getTag());
                rc.answerTexts.put(answer);
                JSONObject textAnswer = new JSONObject();
                textAnswer.put("id", editText.getTag());
                textAnswer.put("answer", answer);
                rc.textAnswers.put(textAnswer);
            } else {
                // An empty follow-up text under a rating resets the branch to -1; collectNpsAnswer
                // then takes the id from the rating itself.
                if (fromRating && config.isBranching()) {
                    nextQuestionId = -1;
                }
            }
        } catch (JSONException ignore) {

        }
    }

    /**
     * Enables the Next button when the page in ll has a checked option, a selected rating or
     * non-empty text; with none of these it is disabled for required questions and for every
     * rating question. Example: a non-required option question with nothing checked stays enabled,
     * an unanswered rating does not.
     */
    private void updateNextButton(LinearLayout ll) {

        int answers = 0;
        // Clamps currentIndex into 0..questionCount-1 before indexing questions, so this is safe
        // to call even after the end marker was set.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex >= questionCount) {
            currentIndex = questionCount - 1;
        }

        Question question = questions.get(currentIndex);

        // Only pages with an options container are checked for options; ratings are examined only
        // when it is missing.
        LinearLayout options = ll.findViewById(R.id.apx_options);
        if (options != null) {
            int noOfOptions = options.getChildCount();
            for (int i = 0; i < noOfOptions; i++) {
                OptionView option = (OptionView) options.getChildAt(i);
                if (option.isChecked()) {
                    answers = 1;
                }
            }
        } else {
            if (question.getType() == 4) {
                String style;
                int scale;
                LinearLayout ratingLayout, numbersLayout, classicLayout, stylizedLayout, specificLayout = null;
                RatingQuestion q = (RatingQuestion) question;
                style = q.getStyle();
                scale = q.getScale();

                if (scale != 10) {
                    //styles- numbers, classic, stylized
                    ratingLayout = ll.findViewById(R.id.apx_rating);
                    numbersLayout = ratingLayout.findViewById(R.id.numbers_layout);
                    classicLayout = ratingLayout.findViewById(R.id.classic_layout);
                    stylizedLayout = ratingLayout.findViewById(R.id.stylized_layout);

                    switch (style) {
                        case "numbers":
                            specificLayout = numbersLayout;
                            break;
                        case "classic":
                            specificLayout = classicLayout;
                            break;
                        case "stylized":
                            specificLayout = stylizedLayout;
                            break;
                    }
                } else {
                    ratingLayout = ll.findViewById(R.id.apx_ten_scale_rating);
                    numbersLayout = ratingLayout.findViewById(R.id.numbers_layout);
                    classicLayout = ratingLayout.findViewById(R.id.classic_layout);
                    stylizedLayout = ratingLayout.findViewById(R.id.stylized_layout);

                    switch (style) {
                        case "numbers":
                            specificLayout = numbersLayout;
                            break;
                        case "classic":
                            specificLayout = classicLayout;
                            break;
                        case "stylized":
                            specificLayout = stylizedLayout;
                            break;
                    }
                }

                if (specificLayout != null) {
                    int noOfOptions = specificLayout.getChildCount();
                    for (int i = 0; i < noOfOptions; i++) {
                        ViewGroup option = (ViewGroup) specificLayout.getChildAt(i);
                        int size = option.getChildCount();
                        String tagStr = null;
                        // On the ten-point layout each row is scanned cell by cell; any cell
                        // tagged with a leading "-" counts as an answer.
                        if (q.getScale() == 10) {
                            for (int j = 0; j < size; j++) {
                                ViewGroup viewGroup = (ViewGroup) option.getChildAt(j);
                                String tag = (String) viewGroup.getTag();
                                if (tag != null) {
                                    tagStr = tag;
                                    if (tagStr.startsWith("-")) {
                                        answers = 1;
                                    }
                                }
                            }
                        } else {
                            tagStr = (String) option.getTag();
                        }

                        if (tagStr != null) {
                            if (tagStr.startsWith("-")) {
                                answers = 1;
                            }
                        }

                    }
                }
            }
        }
        String answer = null;
        // Text answers are read only for type 5; a rating's follow-up text does not enable the
        // button.
        if (question.getType() == 5) {
            answer = (
                    (EditText) ll
                    .findViewById(R.id.apx_text_based_question)
                    .findViewById(R.id.apx_text_response)
                ).getText().toString();
        }
        if (answers == 0 && ((answer == null) || !(answer.length() > 0)) && (
                question.isRequired() || question.getType() == 4)
        ) {
            nextButton.setEnabled(false);
            SurveyStyles.applyColor(inactiveColor, nextButton);
        } else {
            nextButton.setEnabled(true);
            SurveyStyles.applyColor(activeColor, nextButton);
        }

    }

    /**
     * Keeps the toolbar in step with the selected page: back and close visibility, the Next label,
     * and whether Skip may show. The flags are passed in as final copies because the caller
     * reassigns the originals.
     */
    private void setupPageListener(CustomViewPager pager, boolean isCancelEnabled,
                                      boolean isSkipEnabled, boolean isPrevEnabled) {
        pager.addPageChangeListener(new BaseViewPager.PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The first page never shows Back; Close follows the cancel flag there, and keeps
                // its state on later pages.
                if (position == 0) {
                    backButton.setVisibility(View.INVISIBLE);
                    if (!isCancelEnabled) {
                        closeIcon.setVisibility(View.INVISIBLE);
                    } else {
                        closeIcon.setVisibility(View.VISIBLE);
                    }
                } else if (position > 0 && position < questionCount) {
                    if (!isPrevEnabled) {
                        backButton.setVisibility(View.INVISIBLE);
                    } else {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
                Question question = questions.get(position);
                if (question.getButtonText() != null) {
                    nextButton.setText(question.getButtonText());
                } else {
                    // Reads currentIndex rather than position; the handlers update currentIndex
                    // before calling setCurrentItem, so both name the same page when this fires
                    // from them.
                    if (currentIndex + 1 == questionCount) {
                        nextButton.setText(R.string.apx_submit_button_text);
                    } else {
                        nextButton.setText("Next");
                    }
                }
                // Skip is offered only for optional, non-rating questions that are not the last
                // page, and only when skipping is enabled.
                if (!question.isRequired() && position != questionCount - 1 &&
                        question.getType() != 4) {
                    skipView.setVisibility(
                            isSkipEnabled ? View.VISIBLE : View.INVISIBLE);
                } else {
                    skipView.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds {"survey_id", "responses": [{"question_id", "answers", "others"?}]} from the
     * collected page views and hands it to SurveyManager. With allResponses false only pages
     * before currentIndex are read; the current page is left out.
     */
    private void submitSurvey(boolean allResponses) {
        int count = adapter.getCount();
        // Example: at currentIndex 2 a partial submission reads pages 0 and 1.
        if (!allResponses) {
            count = currentIndex;
        }
        JSONObject response = new JSONObject();
        JSONArray responses = new JSONArray();
        try {
            for(int i = 0; i < count; i++) {
                LinearLayout pageView = adapter.getPageView(i);
                if (pageView != null) {
                    ResponseCollector rc = collectAnswers(pageView, i);
                    // Pages with no answer ids are left out of the payload entirely.
                    if (rc.answerIds.length() > 0) {
                        JSONObject resp = new JSONObject();
                        resp.put("question_id", questions.get(i).getId());
                        resp.put("answers", rc.answerIds);
                        // Text answers take precedence; option extra texts are sent only when the
                        // page has no text answers.
                        if(rc.textAnswers.length() > 0) {
                            resp.put("others", rc.textAnswers);
                        } else if(rc.otherAnswers.length() > 0) {
                            resp.put("others", rc.otherAnswers);
                        }

                        responses.put(resp);
                    }
                }
            }
            // With no answered pages nothing is sent and the activity is finished.
            if (responses.length() > 0) {
                response.put("survey_id", surveyId);
                response.put("responses", responses);
                SurveyManager.getInstance().submit(response, createdAt, allResponses);
                // When a completion screen is configured the activity stays open so
                // finishWithResult can show it.
                if (!config.hasCompletionScreen()) {
                    getActivity().finish();
                }
                // Only a full submission shows the thank-you screen and logs the completion event.
                if (allResponses) {
                    finishWithResult();
                    Attributes attributes = new Attributes();
                    attributes.putAttribute("survey_id", surveyId);
                    IxtelinSDK.logAppEvent("apx_survey_completed", attributes);
                }
            } else {
                getActivity().finish();
            }
        } catch (JSONException ignore) {

        }
    }

    /**
     * Sets the toolbar for the first page before the pager's listener is attached: Back hidden,
     * Close per the cancel flag, Skip by the same rule as onPageSelected.
     */
    private void updateNavigation(boolean isCancelEnabled, boolean isSkipEnabled) {
        backButton.setVisibility(View.INVISIBLE);
        if (isCancelEnabled) {
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            closeIcon.setVisibility(View.INVISIBLE);
        }

        Question question = questions.get(currentIndex);
        if (!question.isRequired() && currentIndex != questionCount - 1 &&
                question.getType() != 4) {
            skipView.setVisibility(isSkipEnabled ? View.VISIBLE : View.INVISIBLE);
        } else {
            skipView.setVisibility(View.INVISIBLE);
        }
        if (question.getButtonText() != null) {
            nextButton.setText(question.getButtonText());
        }

        int color;
        // Matches updateNextButton for a page with no answer yet: only optional, non-rating
        // questions start with Next enabled.
        if (!question.isRequired() && question.getType() != 4) {
            nextButton.setEnabled(true);
            color = activeColor;
        } else {
            nextButton.setEnabled(false);
            color = inactiveColor;
        }

        SurveyStyles.applyColor(color, nextButton);

    }

    /**
     * The "layoutType" argument must be present, since equals is called on it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TransitionInflater inflater = TransitionInflater.from(getActivity().getApplicationContext());

        Transition transition;
        // A bottom layout slides in from and out to the bottom edge with one Slide instance for
        // both; any other value fades.
        if (getArguments().getString("layoutType").equals("bottom")) {
            transition = inflater.inflateTransition(R.transition.apx_slide);
            setEnterTransition(transition);
            ((Slide)transition).setSlideEdge(Gravity.BOTTOM);
        } else {
            transition = inflater.inflateTransition(R.transition.apx_fade);
            setEnterTransition(transition);
            // The fade case inflates a second instance so enter and exit do not share one
            // Transition object.
            transition = inflater.inflateTransition(R.transition.apx_fade);
        }
        setExitTransition(transition);
    }

    /**
     * Logs an "apx_survey_" event named after the current question's text, but only when the
     * current page has an answer.
     */
    private void logQuestionEvent() {
        LinearLayout pageView = adapter.getPageView(currentIndex);
        currentLayout = pageView;
        if (pageView != null) {
            ResponseCollector rc = collectAnswers(currentLayout, currentIndex);
            // The event carries the answer texts as a JSON array string.
            if (rc.answerTexts.length() > 0) {
                String question = ((TextView) currentLayout.findViewById(R.id.apx_question)).getText().toString();
                Attributes attributes = new Attributes();
                attributes.putAttribute("survey_id", surveyId);
                attributes.putAttribute("answers", rc.answerTexts.toString());
                IxtelinSDK.logAppEvent("apx_survey_" + question, attributes);
            }
        }
    }

    /**
     * Reads colours from the config with resource defaults and tints the toolbar views; it must
     * run after those views are looked up.
     */
    private void applyStyles() {
        int skipColor = SurveyStyles.parseColor(config.optString("skip_text_color"), R.color.apx_skip_text_color);
        int cancelColor = SurveyStyles.parseColor(config.optString("cancel_button_color"), R.color.apx_skip_text_color);
        int prevColor = SurveyStyles.parseColor(config.optString("previous_button_color"), R.color.apx_skip_text_color);
        int progressColor = SurveyStyles.parseColor(config.optString("progress_bar_color"), R.color.apx_progress_indicator_background_filled);
        int submitTextColor = SurveyStyles.parseColor(config.optString("submit_text_color"), R.color.apx_color_white);
        SurveyStyles.parseColor(config.optString("counter_text_color"), R.color.apx_black_color);


        // Kept in fields because the Next button is re-tinted on every enabled-state change.
        activeColor = SurveyStyles.parseColor(config.optString("submit_active_color"), R.color.apx_submit_button_bg_color_green);
        inactiveColor = SurveyStyles.parseColor(config.optString("submit_inactive_color"), R.color.apx_submit_button_bg_color_green_inactive);

        SurveyStyles.applyColor(skipColor, skipView);
        SurveyStyles.applyColor(submitTextColor, nextButton);
        SurveyStyles.applyColor(cancelColor, closeIcon);
        SurveyStyles.applyColor(prevColor, backButton);

        if (showProgress) {
            progressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void animateProgress() {
        if (showProgress) {
            // Example: at index 2 of 5 questions the bar animates to 2 * 100 / 5 = 40 percent; the
            // last page shows less than 100 because the survey ends on Next.
            int progress = currentIndex * 100 / questionCount;
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
            animation.setDuration(700);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }

    }

    /**
     * Example: at currentIndex 0 this returns "question 1", after logging the current answer and
     * submitting earlier pages.
     */
    @Override
    public String getTitle() {
        logQuestionEvent();
        submitSurvey(false);
        return "question " + (currentIndex + 1);
    }

    /**
     * The thank-you screen needs both a completion screen and a non-empty completion URL; the
     * activity must be a SurveyActivity.
     */
    public void finishWithResult() {
        boolean showThankyou = config.hasCompletionScreen() && !TextUtils.isEmpty(config.getCompletionUrl());
        if (showThankyou) {
            ((SurveyActivity) getActivity()).showThankYou();
        }
    }

    /**
     * Clamps position into the question range and appends a binder for that question, so calling
     * it for 0..questionCount-1 in order keeps adapter pages aligned with questions.
     */
    private void showQuestion(int position) {
        if (position < 0) {
            position = 0;
        } else if (position >= questionCount) {
            position = questionCount - 1;
        }
        Question question = questions.get(position);
        currentLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.apx_layout_question, null);
        currentLayout.setTag(question.getId());
        currentLayout.setId(question.getId());
        QuestionBinder questionBinder = new QuestionBinder(question, getActivity());
        adapter.add(questionBinder);
    }

    /**
     * Parses the config, lays out the sheet, wires the four buttons and fills the pager; returns
     * null after finishing the activity when there are no questions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        createdAt = SystemClock.elapsedRealtime();

        try {
            config = new SurveyConfig(getArguments().getString("uiJson"),
                    getArguments().getString("uuid"), getArguments().getString("name"));
            surveyId = config.getSurveyId();
            questions = config.getQuestions();
            questionCount = questions.size();
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to parse config", e);
        }
        if (questionCount < 1) {
            Logger.e(TAG, "No questions found", null);
            getActivity().finish();
            return null;
        }

        // Maps question id to page index for branching; with duplicate ids the later index wins,
        // as put overwrites.
        HashMap<Integer, Integer> idPositions = new HashMap<>();
        for (int i = 0; i < questionCount; i++) {
            idPositions.put(questions.get(i).getId(), i);
        }

        // Each flag defaults to true when the config omits it.
        boolean isSkipEnabled = config.optBoolean("is_skip_enabled", true);
        boolean isCancelEnabled = config.optBoolean("is_cancel_enabled", true);
        boolean isPrevEnabled = config.optBoolean("is_previous_enabled", true);

        Attributes attributes = new Attributes();
        attributes.putAttribute("survey_id", surveyId);
        IxtelinSDK.logAppEvent("apx_survey_launched", attributes);
        ContextEvaluator.getInstance().updateShowCount(surveyId);

        View root = inflater.inflate(R.layout.apx_survey_questions_layout, container, false);

        // The background drawable is tinted with the configured question colour before it is set
        // on the root.
        int qColor = SurveyStyles.parseColor(config.optString("question_background_color"), R.color.apx_color_white);


        GradientDrawable questionBackground = (GradientDrawable) getResources().getDrawable(R.drawable.apx_question_bg);

        SurveyStyles.applyColor(qColor, questionBackground);
        root.setBackground(questionBackground);

        // densityDpi is used only for the 15 dp side margin of a centred layout.
        double density = getResources().getDisplayMetrics().densityDpi;
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(displayMetrics);
            }
            height = displayMetrics.heightPixels;
            height /= 2;
        }
        // Example: a display 1920 pixels high gives 960, then 960 + 480 = 1440, three quarters of
        // the screen; below API 23 the height stays 0.
        height += (height / 2);

        // Positions other than "bottom" and "center" keep the layout params from inflation.
        String position = config.getPosition();
        switch (position) {
            case "bottom":
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height);
                params.gravity = Gravity.BOTTOM;
                root.setLayoutParams(params);
                break;

            case "center":


                int margin = SurveyStyles.dpToPx(density, 15);
                FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height);
                centerParams.setMargins(margin, 0, margin, 0);
                centerParams.gravity = Gravity.CENTER;
                root.setLayoutParams(centerParams);
                break;
        }

        showProgress = config.optBoolean("show_progress_bar", true);

        // Branching surveys always show progress and disable Skip and Back, since jumps depend on
        // the answer given on each page.
        if (config.isBranching()) {
            showProgress = true;
            isSkipEnabled = false;
            isPrevEnabled = false;
        }

        progressBar = root.findViewById(R.id.apx_progress_bar);
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        skipView = root.findViewById(R.id.apx_skip);
        closeIcon = root.findViewById(R.id.apx_close_icon);
        backButton = root.findViewById(R.id.apx_back_button);

        // Final copies for the page listener; the skip and previous flags are reassigned above, so
        // the originals cannot be captured.
        boolean isPrevEnabledFinal = isPrevEnabled;
        boolean isCancelEnabledFinal = isCancelEnabled;
        boolean isSkipEnabledFinal = isSkipEnabled;

        viewPager = root.findViewById(R.id.apx_questions_container);
        viewPager.setPagingEnabled(false);
        nextButton = root.findViewById(R.id.apx_next_button);
        adapter = new QuestionPagerAdapter(getResources(), config, nextButton);
        applyStyles();
        // A single-question survey starts with the submit label and hides the progress bar and
        // Skip.
        if (questionCount == 1) {
            nextButton.setText(R.string.apx_submit_button_text);
            progressBar.setVisibility(View.GONE);
            skipView.setVisibility(View.INVISIBLE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Debounced against lastNextClick; the time is recorded only after the
                // end-of-survey check passes.
                long currTime = System.currentTimeMillis();
                if(currTime - lastNextClick > MIN_CLICK_INTERVAL) {
                    // Once the end marker was reached, another tap just closes the activity.
                    if (currentIndex >= questionCount) {
                        getActivity().finish();
                        return;
                    }
                    lastNextClick = currTime;

                    currentLayout = adapter.getPageView(currentIndex);
                    if (currentLayout != null) {
                        String question = ((TextView) currentLayout.findViewById(R.id.apx_question)).getText().toString();
                        // This call also sets nextQuestionId for the branching step below; if the
                        // page view is null the call is skipped and the field keeps what the last
                        // collection left.
                        ResponseCollector rc = collectAnswers(currentLayout, currentIndex);
                        Attributes attributes = new Attributes();
                        attributes.putAttribute("survey_id", surveyId);
                        if (rc.answerTexts.length() > 0) {
                            attributes.putAttribute("answers", rc.answerTexts.toString());
                        }
                        // Unlike logQuestionEvent, this logs the question event even without an
                        // answer, just without the "answers" attribute.
                        IxtelinSDK.logAppEvent("apx_survey_" + question, attributes);
                    }

                    if (config.isBranching()) {
                        // No target, or a target id not among the questions, ends the survey by
                        // moving currentIndex to questionCount.
                        if (nextQuestionId == -1) {
                            currentIndex = questionCount;
                        } else {
                            // Example: with ids 101, 205 and 310 at pages 0 to 2, a target of 310
                            // moves to index 2, skipping page 1.
                            Integer position = idPositions.get(nextQuestionId);
                            currentIndex = (position != null) ? position : questionCount;
                        }
                    } else {
                        currentIndex++;
                    }

                    // Reaching the end marker submits every page; otherwise the button state is
                    // set for the new page before the pager moves.
                    if (currentIndex == questionCount) {
                        submitSurvey(true);
                    } else {
                        currentLayout = adapter.getPageView(currentIndex);
                        if (currentLayout != null) {
                            updateNextButton(currentLayout);
                        }
                        animateProgress();
                        viewPager.setCurrentItem(currentIndex);
                        adapter.refresh();
                    }
                }
            }
        });
        skipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long currTime = System.currentTimeMillis();
                if(currTime - lastSkipClick > MIN_CLICK_INTERVAL) {
                    lastSkipClick = currTime;
                    logQuestionEvent();
                    // Skipping is ignored on the last page; it advances exactly one page.
                    if (currentIndex + 1 < questionCount) {
                        currentIndex++;
                        currentLayout = adapter.getPageView(currentIndex);
                        if (currentLayout != null) {
                            updateNextButton(currentLayout);
                        }
                        animateProgress();
                        int index = viewPager.getCurrentItem();
                        viewPager.setCurrentItem(index + 1);
                        adapter.refresh();

                        Attributes attributes = new Attributes();
                        attributes.putAttribute("survey_id", surveyId);
                        // Example: skipping the first question moves currentIndex to 1, so "where"
                        // is "question 1", the 1-based number of the skipped page.
                        attributes.putAttribute("where", "question " + (currentIndex));
                        IxtelinSDK.logAppEvent("apx_survey_skip_button_clicked", attributes);
                    }
                }
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long currTime = System.currentTimeMillis();
                if(currTime - lastCloseClick > MIN_CLICK_INTERVAL) {
                    lastCloseClick = currTime;
                    logQuestionEvent();
                    // The current page is not included, since a partial submission reads only
                    // pages before currentIndex.
                    submitSurvey(false);
                    // Reuses the launch event's attributes, which carry only the survey id.
                    IxtelinSDK.logAppEvent("apx_survey_close_button_clicked", attributes);
                    getActivity().finish();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long currTime = System.currentTimeMillis();
                if(currTime - lastBackClick > MIN_CLICK_INTERVAL) {
                    lastBackClick = currTime;
                    logQuestionEvent();
                    // Back is ignored on the first page; it moves exactly one page back, even
                    // after a branching jump.
                    if (currentIndex - 1 >= 0) {
                        currentIndex--;
                        currentLayout = adapter.getPageView(currentIndex);
                        if (currentLayout != null) {
                            updateNextButton(currentLayout);
                        }
                        animateProgress();
                        int index = viewPager.getCurrentItem();
                        viewPager.setCurrentItem(index - 1);
                        adapter.refresh();
                    }
                }
            }
        });

        // Every page is added before the adapter is set on the pager.
        for (int i = 0; i < questionCount; i++) {
            showQuestion(i);
        }

        // Sets the first page's toolbar state directly, since the page listener is attached only
        // after the adapter.
        if (currentIndex == 0) {
            updateNavigation(isCancelEnabled, isSkipEnabled);
        }

        viewPager.setAdapter(adapter);
        // The limit equals the question count; submitSurvey and the handlers read answers from the
        // page views of pages other than the visible one.
        viewPager.setOffscreenPageLimit(questionCount);

        setupPageListener(viewPager, isCancelEnabledFinal, isSkipEnabledFinal, isPrevEnabledFinal);

        return root;
    }

}
