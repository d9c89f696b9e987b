/*
 * One shared instance casts each handed record to its type and appends it to a synchronized list.
 * Only the scroll records can be read back, and then as a copy.
 */
package tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the statistics SDK's uploader (outside code that cannot be had here): it keeps the
 * records FeedViewCrawler hands it instead of uploading them.
 */
public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    private final List<TimingRecord> clicks = Collections.synchronizedList(new ArrayList<TimingRecord>());
    private final List<ActionRecord> scrolls = Collections.synchronizedList(new ArrayList<ActionRecord>());
    private final List<SelectionRecord> selections = Collections.synchronizedList(new ArrayList<SelectionRecord>());
    private volatile String scrollContent = "";

    private EventReporter() {}

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void uploadClicks(Context context, List records) {
        for (Object record : records) clicks.add((TimingRecord) record);
    }

    public void uploadScrolls(Context context, List records) {
        for (Object record : records) scrolls.add((ActionRecord) record);
    }

    public void sendSelection(Context context, SelectionRecord record) {
        selections.add(record);
    }

    /** The content of the latest scrolled view. */
    public void setScrollContent(String content) {
        scrollContent = content;
    }

    /** The scroll records handed over so far. */
    public List<ActionRecord> getScrolls() { return new ArrayList<>(scrolls); }
}
