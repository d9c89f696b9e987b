/*
 * An immutable snapshot of one selection. All twelve values are final, set once by the constructor
 * and then only read through getters, so a record never changes after it is built. Nothing is
 * validated: nulls and any numbers are kept as passed.
 */
package tracking;

/** The view the user selected on a screen, with its time on screen and sizes in dp. */
public class SelectionRecord {
    private final String screen;
    private final String pageTitle;
    private final String title;
    /**
     * duration and startTime are separate inputs; nothing here derives one from the other.
     */
    private final long duration;
    private final long startTime;
    /**
     * Two size pairs, visible and content, are stored independently; neither is checked against
     * the other.
     */
    private final int visibleWidth;
    private final int visibleHeight;
    private final int contentWidth;
    private final int contentHeight;
    private final String path;
    private final boolean clickable;
    /**
     * Stored as given; unlike ActionRecord.buildKey, nothing here builds a key.
     */
    private final String eventKey;

    public SelectionRecord(String screen, String pageTitle, String title, long duration, long startTime, int visibleWidth,
                           int visibleHeight, int contentWidth, int contentHeight, String path, boolean clickable,
                           String eventKey) {
        this.screen = screen;
        this.pageTitle = pageTitle;
        this.title = title;
        this.duration = duration;
        this.startTime = startTime;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.path = path;
        this.clickable = clickable;
        this.eventKey = eventKey;
    }

    public String getScreen() { return screen; }
    public String getPageTitle() { return pageTitle; }
    public String getTitle() { return title; }
    public long getDuration() { return duration; }
    public long getStartTime() { return startTime; }
    public int getVisibleWidth() { return visibleWidth; }
    public int getVisibleHeight() { return visibleHeight; }
    public int getContentWidth() { return contentWidth; }
    public int getContentHeight() { return contentHeight; }
    public String getPath() { return path; }
    public boolean isClickable() { return clickable; }
    public String getEventKey() { return eventKey; }
}
