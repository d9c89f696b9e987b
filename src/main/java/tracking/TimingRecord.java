/*
 * Holds one timing entry for a view: its path, a fixed sort key, a start and end time that callers
 * move through the setters while the record is open, and whether the view was clickable. Path,
 * sortTime and clickable are fixed at construction.
 */
package tracking;

/**
 * How long a clickable view was on screen: open while startTime == endTime; sortTime orders the
 * upload.
 */
public class TimingRecord {
    private final String path;
    private final long sortTime;
    /**
     * Start and end are mutable, unlike the other fields, so a caller can reopen or close the
     * record in place.
     */
    private long startTime;
    private long endTime;
    private final boolean clickable;

    public TimingRecord(String path, long sortTime, long startTime, long endTime, boolean clickable) {
        this.path = path;
        this.sortTime = sortTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.clickable = clickable;
    }

    public String getPath() { return path; }
    public long getSortTime() { return sortTime; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public boolean isClickable() { return clickable; }
}
