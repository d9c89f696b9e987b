/*
 * Holds one tracked view sighting as a mutable record. Identity and content are fixed at
 * construction, while count, firstTime, endTime, duration and durationOffsets have setters, so a
 * caller can fold later sightings of the same view into this record. buildKey joins the identity
 * fields into a single string for matching such sightings; an empty key gives nothing to match on.
 * The hierarchy and children arrays are stored and returned as the same instances, so their
 * contents can still change after construction.
 */
package tracking;

import android.text.TextUtils;

import org.json.JSONArray;

/**
 * One scroll sighting of a view: who it is (type, screen, hierarchy, title, key, path, clickable),
 * what it showed (content) and when: it opens at startTime with firstTime == endTime, and closes when
 * endTime moves past firstTime. duration and durationOffsets are "|"-joined lists once merged.
 */
public class ActionRecord {
    private final String viewType;
    private final String screen;
    private final JSONArray hierarchy;
    private final String title;
    private final String content;
    private final String viewKey;
    private final String path;
    private final boolean clickable;
    /**
     * Mutable, unlike the identity fields; it is set by whatever code merges sightings.
     */
    private int count;
    /**
     * startTime is final, so a merged record keeps the start of its first sighting, while
     * firstTime and endTime can both be reset.
     */
    private final long startTime;
    private long firstTime;
    private long endTime;
    /**
     * Plain strings here; nothing in this class joins, splits or checks them.
     */
    private String duration;
    private String durationOffsets;
    private final JSONArray children;

    /**
     * Stores every value exactly as passed, with no checks; nulls are kept.
     */
    public ActionRecord(String viewType, String screen, JSONArray hierarchy, String title, String content, String viewKey,
                        String path, boolean clickable, int count, long startTime, long firstTime, long endTime,
                        String duration, String durationOffsets, JSONArray children) {
        this.viewType = viewType;
        this.screen = screen;
        this.hierarchy = hierarchy;
        this.title = title;
        this.content = content;
        this.viewKey = viewKey;
        this.path = path;
        this.clickable = clickable;
        this.count = count;
        this.startTime = startTime;
        this.firstTime = firstTime;
        this.endTime = endTime;
        this.duration = duration;
        this.durationOffsets = durationOffsets;
        this.children = children;
    }

    /** The identity fields joined; empty when the record has no screen and no path to tie it to. */
    public static String buildKey(String viewType, String screen, JSONArray hierarchy, String title, String viewKey,
                                  String path, boolean clickable) {
        // With both screen and path null or empty the key is empty; either one is enough to build
        // a full key.
        if (TextUtils.isEmpty(screen) && TextUtils.isEmpty(path)) {
            return "";
        }
        // Content, count and times stay out of the key, so the same view still matches after its
        // text changes. A null hierarchy leaves an empty slot, and other nulls appear as the text
        // null. For example, type Button, screen Home, no hierarchy, title OK, key k1, path p and
        // clickable true give Button|Home||OK|k1|p|true.
        return viewType + "|" + screen + "|" + (hierarchy == null ? "" : hierarchy.toString()) + "|" + title + "|"
                + viewKey + "|" + path + "|" + clickable;
    }

    public String getViewType() { return viewType; }
    public String getScreen() { return screen; }
    public JSONArray getHierarchy() { return hierarchy; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getViewKey() { return viewKey; }
    public String getPath() { return path; }
    public boolean isClickable() { return clickable; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public long getStartTime() { return startTime; }
    public long getFirstTime() { return firstTime; }
    public void setFirstTime(long firstTime) { this.firstTime = firstTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getDurationOffsets() { return durationOffsets; }
    public void setDurationOffsets(String durationOffsets) { this.durationOffsets = durationOffsets; }
    public JSONArray getChildren() { return children; }
}
