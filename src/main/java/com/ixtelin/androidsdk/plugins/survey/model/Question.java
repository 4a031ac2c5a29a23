/*
 * Wraps one question's JSON object and reads each field on every call, using org.json defaults: 0
 * for a missing id or type and false for a missing is_required.
 */
package com.ixtelin.androidsdk.plugins.survey.model;

import org.json.JSONObject;

/**
 * One question of a survey config, read from its JSON object.
 */
public class Question {
    private final JSONObject json;

    public Question(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public int getType() {
        return json.optInt("type");
    }

    public boolean isRequired() {
        return json.optBoolean("is_required");
    }

    public String getButtonText() {
        // A missing button_text, or one that is JSON null, gives null rather than an empty string.
        return json.isNull("button_text") ? null : json.optString("button_text");
    }
}
