/*
 * Stand-in for Crosswalk's XWalkPreferences: keeps each value that is set.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";
    private static final Map<String, Boolean> values = new HashMap<>();

    /**
     * Only records the value; Crosswalk applies it to its views.
     */
    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
