/*
 * Holds a rating question: the style defaults to "numbers", the scale to 5 and has_text_input to
 * false, and QuestionBinder builds one cell for each value from 1 to the scale.
 */
package com.ixtelin.androidsdk.plugins.survey.model;

import org.json.JSONObject;

public class RatingQuestion extends Question {

    public RatingQuestion(JSONObject json) {
        super(json);
    }

    /**
     * One of "numbers", "classic" or "stylized".
     */
    public String getStyle() {
        return getJson().optString("style", "numbers");
    }

    public int getScale() {
        return getJson().optInt("scale", 5);
    }

    public boolean hasTextInput() {
        return getJson().optBoolean("has_text_input");
    }

    /**
     * Maps a rating value, as a string, to the id of the question that follows it.
     */
    public JSONObject getNextQuestionIds() {
        // Null when the key is missing; e.g. {"5": 4} sends a rating of 5 to question 4.
        return getJson().optJSONObject("next_question_ids");
    }
}
