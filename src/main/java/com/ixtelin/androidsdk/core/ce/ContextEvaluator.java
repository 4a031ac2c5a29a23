/*
 * Counts, for the whole process, how many times each survey id has been shown, through one shared
 * instance whose counts are never reset.
 */
package com.ixtelin.androidsdk.core.ce;

import java.util.HashMap;
import java.util.Map;

public final class ContextEvaluator {
    private static final ContextEvaluator INSTANCE = new ContextEvaluator();
    private final Map<String, Integer> showCounts = new HashMap<>();

    public static ContextEvaluator getInstance() {
        return INSTANCE;
    }

    /**
     * Counts one more showing of the survey and returns how often it has been shown.
     */
    public synchronized int updateShowCount(String surveyId) {
        // merge stores 1 for an unseen id and otherwise adds 1, so the first call for an id
        // returns 1 and the third returns 3.
        return showCounts.merge(surveyId, 1, Integer::sum);
    }
}
