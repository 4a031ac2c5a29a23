/*
 * Builds the page view for one question once, and wires its inputs by type: options for types 1
 * and 2, a rating for 4, a text field for 5 and yes/no for 6. Every input change goes through
 * changed(), which stores whether the page now holds an answer and runs the callback that
 * QuestionPagerAdapter installs to enable Next. Answers are not gathered here; they stay in view
 * state: checked OptionViews tagged with option ids, a "-" before the chosen rating value, and the
 * question id on the text field and on the chosen yes/no side.
 */
package com.ixtelin.androidsdk.plugins.survey.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtelin.androidsdk.plugins.survey.R;
import com.ixtelin.androidsdk.plugins.survey.model.Question;
import com.ixtelin.androidsdk.plugins.survey.model.RatingQuestion;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the page of one question: its text and the views of its type, which record the answer in
 * the state and tags that SurveyFragment reads back.
 */
public class QuestionBinder {
    private final Question question;
    private final Activity activity;
    /**
     * Null until bind() first runs; after that the same view is returned every time.
     */
    private LinearLayout view;
    /**
     * Reflects only the latest input event, and stays false on a page that was never touched.
     */
    private boolean answered;
    private Runnable onAnswerChanged;

    public QuestionBinder(Question question, Activity activity) {
        this.question = question;
        this.activity = activity;
    }

    Question getQuestion() {
        return question;
    }

    boolean isAnswered() {
        return answered;
    }

    void setOnAnswerChanged(Runnable onAnswerChanged) {
        this.onAnswerChanged = onAnswerChanged;
    }

    /**
     * The page, or null while it is not made.
     */
    LinearLayout getView() {
        return view;
    }

    LinearLayout bind() {
        // The cache matters: BaseViewPager.populate calls makePage again and again and relies on
        // getting back the view it already added.
        if (view != null) {
            return view;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, because the pager adds the page as its own child.
        view = (LinearLayout) inflater.inflate(R.layout.apx_layout_question, null);
        ((TextView) view.findViewById(R.id.apx_question)).setText(question.getJson().optString("question"));
        // Any other type gets only the question text, so its page can never become answered.
        switch (question.getType()) {
            case 1: case 2:
                bindOptions(inflater);
                break;
            case 4:
                bindRating(inflater, (RatingQuestion) question);
                break;
            case 5:
                inflater.inflate(R.layout.apx_layout_text, view);
                ((EditText) view.findViewById(R.id.apx_text_response)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the text makes the page unanswered again.
                        changed(s.length() > 0);
                    }
                });
                break;
            case 6:
                bindYesOrNo(inflater);
                break;
        }
        // Text answers, and a rating's follow-up text, are recorded under the question id.
        View response = view.findViewById(R.id.apx_text_response);
        // When the page has no such field the lookup returns null and nothing is tagged.
        if (response != null) {
            response.setTag(question.getId());
        }
        return view;
    }

    private void bindOptions(LayoutInflater inflater) {
        // With attachToRoot false the inflater returns the options layout itself, which is then
        // added by hand; the click handlers below need that reference to scan the rows.
        LinearLayout options = (LinearLayout) inflater.inflate(R.layout.apx_layout_options, view, false);
        view.addView(options);
        JSONArray items = question.getJson().optJSONArray("options");
        for (int i = 0; items != null && i < items.length(); i++) {
            OptionView option = (OptionView) inflater.inflate(R.layout.apx_layout_option, options, false);
            option.bind(items.optJSONObject(i));
            option.setOnClickListener(v -> {
                // Several-choice rows toggle; on a one-choice question, tapping the row that is
                // already checked leaves it checked, because checked is forced to true.
                boolean checked = !option.isChecked();
                // A one-choice question keeps one option checked.
                if (question.getType() == 1) {
                    for (int j = 0; j < options.getChildCount(); j++) {
                        ((OptionView) options.getChildAt(j)).setChecked(false);
                    }
                    checked = true;
                }
                option.setChecked(checked);
                // The page counts as answered while at least one row is checked, e.g. unchecking
                // the only checked row of a type 2 question makes it unanswered.
                boolean any = false;
                for (int j = 0; j < options.getChildCount(); j++) {
                    any |= ((OptionView) options.getChildAt(j)).isChecked();
                }
                changed(any);
            });
            options.addView(option);
        }
    }

    /**
     * A cell per value, in the style's own layout; a scale of 10 puts them in rows of five. The
     * chosen cell's tag is its value after a "-".
     */
    private void bindRating(LayoutInflater inflater, RatingQuestion q) {
        LinearLayout rating = (LinearLayout) inflater.inflate(R.layout.apx_layout_rating, view, false);
        view.addView(rating);
        int scale = q.getScale();
        // This id marks the ten-point layout; SurveyTest finds the rows through it.
        if (scale == 10) {
            rating.setId(R.id.apx_ten_scale_rating);
        }
        String style = q.getStyle();
        // An unknown style maps to View.NO_ID, for which findViewById returns null, so the rating
        // gets no cells.
        LinearLayout cells = rating.findViewById("numbers".equals(style) ? R.id.numbers_layout
                : "classic".equals(style) ? R.id.classic_layout
                : "stylized".equals(style) ? R.id.stylized_layout : View.NO_ID);
        if (cells == null) {
            return;
        }
        List<View> all = new ArrayList<>();
        LinearLayout row = cells;
        // For a scale of 10 a new row starts at values 1 and 6, giving two rows of five in the
        // vertical layout; any other scale puts every cell straight into the style layout as one
        // row.
        if (scale == 10) {
            cells.setOrientation(LinearLayout.VERTICAL);
        }
        for (int value = 1; value <= scale; value++) {
            if (scale == 10 && value % 5 == 1) {
                row = new LinearLayout(activity);
                cells.addView(row);
            }
            LinearLayout cell = new LinearLayout(activity);
            // The tag is the plain value string, so a lookup of "7" finds the seventh cell before
            // any choice is made.
            cell.setTag(String.valueOf(value));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            if ("numbers".equals(style)) {
                TextView number = new TextView(activity);
                number.setText(String.valueOf(value));
                number.setTextColor(activity.getColor(R.color.apx_black_color));
                cell.addView(number);
            } else {
                ImageView image = new ImageView(activity);
                image.setImageResource("classic".equals(style) ? R.drawable.apx_rating_classic : R.drawable.apx_rating_stylized);
                cell.addView(image);
            }
            cell.setOnClickListener(v -> {
                for (View other : all) {
                    // all includes the tapped cell, so its own "-" is removed before it is added
                    // again; tapping 4 and then 2 leaves "4" and "-2", never "--2".
                    other.setTag(((String) other.getTag()).replace("-", ""));
                    mark(other, false);
                }
                v.setTag("-" + v.getTag());
                mark(v, true);
                if (q.hasTextInput()) {
                    // The follow-up field appears on the first choice and is not hidden again.
                    rating.findViewById(R.id.apx_nps_question).setVisibility(View.VISIBLE);
                }
                changed(true);
            });
            all.add(cell);
            // Zero width with weight 1 gives every cell in a row the same width.
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The chosen side is tagged with the question id, the other is untagged.
     */
    private void bindYesOrNo(LayoutInflater inflater) {
        inflater.inflate(R.layout.apx_layout_yes_no, view);
        View no = view.findViewById(R.id.apx_no_layout);
        View yes = view.findViewById(R.id.apx_yes_layout);
        View.OnClickListener choose = v -> {
            // Tagging one side and clearing the other leaves only the last choice tagged; once
            // either side is tapped the page stays answered.
            View other = v == yes ? no : yes;
            v.setTag(question.getId());
            other.setTag(null);
            mark(v, true);
            mark(other, false);
            changed(true);
        };
        no.setOnClickListener(choose);
        yes.setOnClickListener(choose);
    }

    /**
     * Runs the callback on every input event, even when the answered flag did not change.
     */
    private void changed(boolean answered) {
        this.answered = answered;
        if (onAnswerChanged != null) {
            onAnswerChanged.run();
        }
    }

    static void mark(View view, boolean chosen) {
        // Static so that OptionView.setChecked can use it too; views that are not chosen get a
        // transparent background.
        view.setBackgroundColor(chosen ? view.getContext().getColor(R.color.apx_selected_color) : Color.TRANSPARENT);
    }
}
