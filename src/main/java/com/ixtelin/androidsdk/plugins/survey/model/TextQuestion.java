/*
 * Models free-text questions, type 5, and reads everything through Question.
 */
package com.ixtelin.androidsdk.plugins.survey.model;

import org.json.JSONObject;

public class TextQuestion extends Question {

    public TextQuestion(JSONObject json) {
        super(json);
    }
}
