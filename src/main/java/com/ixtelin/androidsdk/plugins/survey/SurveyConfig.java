/*
 * Parses the uiJson once, in the constructor. Each entry of "questions" becomes a RatingQuestion
 * for type 4, a TextQuestion for type 5 or a plain Question otherwise, and the list keeps the
 * config's order. The other getters read keys of the kept JSON on each call, using org.json's
 * defaults: an empty string or false for a missing key.
 */
package com.ixtelin.androidsdk.plugins.survey;

import com.ixtelin.androidsdk.plugins.survey.model.Question;
import com.ixtelin.androidsdk.plugins.survey.model.RatingQuestion;
import com.ixtelin.androidsdk.plugins.survey.model.TextQuestion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey's look and questions, parsed from its "uiJson".
 */
public class SurveyConfig {
    private final JSONObject json;
    private final String surveyId;
    private final List<Question> questions = new ArrayList<>();

    public SurveyConfig(String uiJson, String uuid, String name) throws JSONException {
        json = new JSONObject(uiJson);
        surveyId = uuid;
        // A missing or non-array "questions" leaves the list empty, which makes a survey with no
        // pages; an entry that is not an object throws JSONException out of the constructor.
        JSONArray items = json.optJSONArray("questions");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A missing type reads as 0 and falls to default; this mapping is what lets
            // QuestionBinder cast every type 4 question to RatingQuestion.
            switch (item.optInt("type")) {
                case 4:
                    questions.add(new RatingQuestion(item));
                    break;
                case 5:
                    questions.add(new TextQuestion(item));
                    break;
                default:
                    questions.add(new Question(item));
            }
        }
    }

    public String getSurveyId() {
        return surveyId;
    }

    public List<Question> getQuestions() {
        // The field itself is returned, so a caller that changes the list changes this config.
        return questions;
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    public boolean isBranching() {
        return json.optBoolean("is_branching");
    }

    public boolean hasCompletionScreen() {
        return json.optBoolean("has_completion_screen");
    }

    public String getCompletionUrl() {
        return json.optString("completion_url");
    }

    /**
     * "bottom" for a sheet at the bottom of the screen, "center" for a card in the middle.
     */
    public String getPosition() {
        return json.optString("position", "bottom");
    }
}
