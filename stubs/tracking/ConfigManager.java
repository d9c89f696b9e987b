/*
 * One shared instance returns 0 for both limits and appends event names to a synchronized list.
 */
package tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the statistics SDK's remote configuration (outside code that cannot be had here):
 * fixed limits, and custom events kept in memory instead of being sent.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private ConfigManager() {}

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /** Scroll sightings shorter than this many milliseconds are not reported. */
    public long getMinDuration() {
        return 0;
    }

    /** How deep under the window root a scrolled child may sit; 0 sets no limit. */
    public int getMaxDepth() {
        return 0;
    }

    public void recordEvent(String eventName) {
        events.add(eventName);
    }
}
