/*
 * A three-way setting with no state or behaviour of its own.
 */
package tracking;

/** Which views the crawler tracks: all of them, only the ones marked for tracking, or none. */
public enum TrackMode {
    TRACK_ALL,
    TRACK_SINGLE,
    TRACK_NONE
}
