/*
 * Shows one option row, filled by bind from the option's JSON: the tag becomes the option id, plus
 * the label, whether an "other" text field shows, and the question it leads to. The checked state
 * is set by QuestionBinder's click handler and painted through QuestionBinder.mark.
 */
package com.ixtelin.androidsdk.plugins.survey.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtelin.androidsdk.plugins.survey.R;

import org.json.JSONObject;

/**
 * One option of a one-choice or several-choice question; an "other" option also takes typed text.
 */
public class OptionView extends LinearLayout {
    private boolean checked;
    private boolean other;
    private int nextQuestionId = -1;

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The row's layout must contain apx_text and apx_other_text; QuestionBinder inflates
     * apx_layout_option before calling bind.
     */
    void bind(JSONObject option) {
        setTag(option.optInt("id"));
        ((TextView) findViewById(R.id.apx_text)).setText(option.optString("text"));
        other = option.optBoolean("is_other");
        findViewById(R.id.apx_other_text).setVisibility(other ? View.VISIBLE : View.GONE);
        // -1 when the option names no next question.
        nextQuestionId = option.optInt("next_question_id", -1);
    }

    public boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
        QuestionBinder.mark(this, checked);
    }

    /**
     * The text typed into an "other" option, else null.
     */
    public String getOtherText() {
        String text = ((EditText) findViewById(R.id.apx_other_text)).getText().toString();
        return other && !text.isEmpty() ? text : null;
    }

    public int getNextQuestionId() {
        return nextQuestionId;
    }
}
