/*
 * Robolectric tests that run SurveyActivity on the two configs below and drive it by clicks. They
 * read back the visible page, the Next button, the pager position and the lines logged under
 * IxtelinSDK and SurveyManager. Submissions are checked through submitted(), which keeps only the
 * "complete" or "partial" word and the "responses" array of the last SurveyManager line.
 */
package com.ixtelin.androidsdk.plugins.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtelin.androidsdk.core.ce.ContextEvaluator;
import com.ixtelin.androidsdk.plugins.survey.fragments.BaseViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/** The fragment's buttons ignore clicks within 700 ms of the last, and of time 0: instrumented, it reads the test's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixtelin.androidsdk.plugins.survey.fragments")
public class SurveyTest {
    /**
     * Q1 is a required one-choice question with the button text "Go", whose options lead to
     * questions 3 and 2; Q2 is a five-point numbers rating with follow-up text, where a 5 leads to
     * question 4; Q3 is a text question whose next id 99 matches no question; Q4 is yes/no.
     */
    private static final String QUESTIONS = "\"questions\": ["
            + "{\"id\": 1, \"type\": 1, \"question\": \"Which plan?\", \"is_required\": true, \"button_text\": \"Go\","
            + " \"options\": [{\"id\": 11, \"text\": \"Basic\", \"next_question_id\": 3},"
            + " {\"id\": 12, \"text\": \"Other\", \"is_other\": true, \"next_question_id\": 2}]},"
            + "{\"id\": 2, \"type\": 4, \"question\": \"Rate us\", \"style\": \"numbers\", \"scale\": 5,"
            + " \"has_text_input\": true, \"next_question_ids\": {\"5\": 4}},"
            + "{\"id\": 3, \"type\": 5, \"question\": \"Anything else?\", \"next_question_id\": 99},"
            + "{\"id\": 4, \"type\": 6, \"question\": \"Recommend us?\"}]";
    /**
     * Every question is optional: a several-choice list, a ten-point classic rating and a yes/no.
     */
    private static final String OPTIONAL = "\"questions\": ["
            + "{\"id\": 1, \"type\": 2, \"question\": \"Which apps?\", \"options\": [{\"id\": 21, \"text\": \"Mail\"},"
            + " {\"id\": 22, \"text\": \"Maps\"}, {\"id\": 23, \"text\": \"Chat\"}]},"
            + "{\"id\": 2, \"type\": 4, \"question\": \"How likely?\", \"style\": \"classic\", \"scale\": 10},"
            + "{\"id\": 3, \"type\": 6, \"question\": \"Again?\"}]";

    private SurveyActivity activity;

    private void launch(String uiJson, String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("uiJson", uiJson).putExtra("uuid", uuid).putExtra("name", "Test")
                .putExtra("layoutType", "bottom");
        // Each launch builds a fresh activity and replaces the field, so one test can launch
        // twice.
        activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        // Idling one second runs posted work and moves past the debounce window measured from time
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The page on screen. */
    private View page() {
        // Only the current page is VISIBLE, since BaseViewPager hides the others.
        BaseViewPager pager = view(R.id.apx_questions_container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks, then lets more time pass than the buttons' debounce window. */
    private void click(View v) {
        // performClick returns false when no click listener is set, so this also asserts that the
        // view reacts to clicks.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void clickNext() {
        click(view(R.id.apx_next_button));
    }

    private View option(int index) {
        // The options are the children of apx_options on the visible page, in config order.
        return ((ViewGroup) page().findViewById(R.id.apx_options)).getChildAt(index);
    }

    private int pageIndex() {
        return ((BaseViewPager) view(R.id.apx_questions_container)).getCurrentItem();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws when nothing has been logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    private static String submitted() throws Exception {
        String msg = lastLog("SurveyManager");
        // E.g. a line "partial after 950 ms: {...}" becomes "partial" followed by that JSON's
        // responses array.
        return msg.substring(0, msg.indexOf(' ')) + " " + new JSONObject(msg.substring(msg.indexOf('{'))).optJSONArray("responses");
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void launchShowsSheetWithFirstQuestion() {
        launch("{\"submit_inactive_color\": \"#FF0000\", " + QUESTIONS + "}", "launch");
        View root = ((ViewGroup) view(R.id.apx_survey_container)).getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) root.getLayoutParams()).gravity);
        assertEquals("Which plan?", ((TextView) page().findViewById(R.id.apx_question)).getText().toString());
        Button next = view(R.id.apx_next_button);
        assertEquals("Go", next.getText().toString());
        assertFalse(next.isEnabled());
        // "#FF0000" parses to 0xFFFF0000, and the disabled Next has that colour because Q1 is
        // required.
        assertEquals(0xFFFF0000, ((ColorDrawable) next.getBackground()).getColor());
        assertEquals(View.VISIBLE, view(R.id.apx_progress_bar).getVisibility());
        // On the first page Back is INVISIBLE, not GONE, while the progress bar and the close icon
        // show.
        assertEquals(View.INVISIBLE, view(R.id.apx_back_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.apx_close_icon).getVisibility());
        // The launch is logged with the survey id as a JSON attribute.
        assertTrue(logged("IxtelinSDK", "apx_survey_launched {\"survey_id\":\"launch\"}"));
        // The launch counted one showing, so this extra update returns 2; each test uses its own
        // id because the counts are shared by the whole process.
        assertEquals(2, ContextEvaluator.getInstance().updateShowCount("launch"));
    }

    @Test
    public void configWithoutQuestionsClosesActivity() {
        // An empty questions array must finish the activity at once.
        launch("{\"questions\": []}", "empty");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answeringEveryKindSubmitsAndShowsThankYou() throws Exception {
        launch("{\"has_completion_screen\": true, \"completion_url\": \"https://example.org/thanks\", " + QUESTIONS + "}", "all");
        Button next = view(R.id.apx_next_button);
        // Checking the "other" option and typing into it makes the required page ready to leave.
        click(option(1));
        ((EditText) option(1).findViewById(R.id.apx_other_text)).setText("Premium");
        assertTrue(next.isEnabled());
        clickNext();

        // The rating page starts with Next disabled and the follow-up field hidden until a value
        // is tapped.
        assertFalse(next.isEnabled());
        View nps = page().findViewById(R.id.apx_nps_question);
        assertEquals(View.GONE, nps.getVisibility());
        // Cells are found by their plain value tag, before any choice adds the "-".
        click(page().findViewById(R.id.numbers_layout).findViewWithTag("4"));
        assertTrue(next.isEnabled());
        ((EditText) nps.findViewById(R.id.apx_text_response)).setText("Nice");
        clickNext();

        ((EditText) page().findViewById(R.id.apx_text_response)).setText("Thanks");
        clickNext();

        // Next reads "Submit" on the last page.
        assertEquals("Submit", next.getText().toString());
        click(page().findViewById(R.id.apx_yes_layout));
        clickNext();

        // The answers match the tags QuestionBinder sets: option 12, rating 4 plus the follow-up
        // field tagged 2, and question ids 3 and 4 for text and yes/no; the typed texts appear
        // under others.
        assertEquals("complete [{\"question_id\":1,\"answers\":[12],\"others\":[{\"id\":12,\"answer\":\"Premium\"}]},"
                + "{\"question_id\":2,\"answers\":[4,2],\"others\":[{\"id\":2,\"answer\":\"Nice\"}]},"
                + "{\"question_id\":3,\"answers\":[3],\"others\":[{\"id\":3,\"answer\":\"Thanks\"}]},"
                + "{\"question_id\":4,\"answers\":[4]}]", submitted());
        assertTrue(logged("IxtelinSDK", "apx_survey_completed {\"survey_id\":\"all\"}"));
        // With has_completion_screen set, the content is replaced by the web view and the activity
        // stays open.
        WebView thanks = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/thanks", shadowOf(thanks).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void branchingFollowsOptionRatingAndText() throws Exception {
        String config = "{\"is_branching\": true, \"position\": \"center\", " + QUESTIONS + "}";
        launch(config, "branch");
        View root = ((ViewGroup) view(R.id.apx_survey_container)).getChildAt(0);
        // A "center" position puts the survey at Gravity.CENTER rather than the default bottom.
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) root.getLayoutParams()).gravity);
        click(option(1));
        clickNext();
        // Option 12 leads to question 2 at page 1; a rating of 5 then jumps to question 4 at page
        // 3, so question 3 is left out of the payload.
        assertEquals(1, pageIndex());
        click(page().findViewById(R.id.numbers_layout).findViewWithTag("5"));
        clickNext();
        assertEquals(3, pageIndex());
        click(page().findViewById(R.id.apx_no_layout));
        clickNext();
        // Choosing "no" also reports the question id, because the chosen side, yes or no, is
        // tagged with it.
        assertEquals("complete [{\"question_id\":1,\"answers\":[12]},"
                + "{\"question_id\":2,\"answers\":[5]},{\"question_id\":4,\"answers\":[4]}]", submitted());
        // Without a completion screen, submitting finishes the activity.
        assertTrue(activity.isFinishing());

        launch(config, "branch2");
        // Option 11 leads to question 3 at page 2; its next id 99 matches no question, so Next
        // ends the survey with only question 1 reported.
        click(option(0));
        clickNext();
        assertEquals(2, pageIndex());
        clickNext();
        assertEquals("complete [{\"question_id\":1,\"answers\":[11]}]", submitted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipPreviousAndCloseSubmitTheAnswersSoFar() throws Exception {
        launch("{" + OPTIONAL + "}", "nav");
        // Next starts enabled because question 1 is optional and not a rating.
        assertTrue(view(R.id.apx_next_button).isEnabled());
        // Skip moves one page on and logs the page it was pressed on; on the rating page that
        // follows, Skip is hidden.
        click(view(R.id.apx_skip));
        assertEquals(1, pageIndex());
        assertTrue(logged("IxtelinSDK", "apx_survey_skip_button_clicked {\"survey_id\":\"nav\",\"where\":\"question 1\"}"));
        assertEquals(View.INVISIBLE, view(R.id.apx_skip).getVisibility());
        click(view(R.id.apx_back_button));
        assertEquals(0, pageIndex());

        // Tapping Mail, Maps, Mail on a several-choice list leaves only Maps, id 22, checked.
        click(option(0));
        click(option(1));
        click(option(0));
        clickNext();
        // Closing on the unanswered rating page sends a partial payload holding only the answered
        // question.
        click(view(R.id.apx_close_icon));
        assertEquals("partial [{\"question_id\":1,\"answers\":[22]}]", submitted());
        assertTrue(logged("IxtelinSDK", "apx_survey_close_button_clicked {\"survey_id\":\"nav\"}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyLogsPageSubmitsAndCloses() throws Exception {
        launch("{" + OPTIONAL + "}", "back");
        clickNext();
        // Ten points give two rows under the ten-scale id, and value 7 sits in the second row.
        ViewGroup rows = page().findViewById(R.id.apx_ten_scale_rating).findViewById(R.id.classic_layout);
        assertEquals(2, rows.getChildCount());
        // An optional rating still needs a value before Next is enabled.
        assertFalse(view(R.id.apx_next_button).isEnabled());
        click(rows.getChildAt(1).findViewWithTag("7"));
        clickNext();
        activity.onBackPressed();
        // Question 1 was left empty, so only the rating is sent, and the back key logs the title
        // of the page it was pressed on.
        assertEquals("partial [{\"question_id\":2,\"answers\":[7]}]", submitted());
        assertTrue(logged("IxtelinSDK", "apx_survey_back_pressed {\"survey_id\":\"back\",\"where\":\"question 3\"}"));
        assertTrue(activity.isFinishing());
    }
}
