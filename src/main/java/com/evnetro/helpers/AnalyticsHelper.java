/*
 * Records tap and call events in Parse Analytics, each carrying the screen and action as
 * dimensions, with call events adding a label. createDimensions builds a new map for each event,
 * so sendEventCall can add its label without affecting any other event.
 */
package com.evnetro.helpers;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to Parse Analytics with the screen and action as dimensions.
 */
public class AnalyticsHelper {

    public static void sendEventTap(String screen, String action) {
        // Sent in the background, so the caller never waits on the network.
        ParseAnalytics.trackEventInBackground("tap", createDimensions(screen, action));
    }

    public static void sendEventCall(String screen, String action, String label) {
        Map<String, String> dimensions = createDimensions(screen, action);
        dimensions.put("label", label);
        ParseAnalytics.trackEventInBackground("call", dimensions);
    }

    private static Map<String, String> createDimensions(String screen, String action) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("screen", screen);
        dimensions.put("action", action);
        return dimensions;
    }
}
