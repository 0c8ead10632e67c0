/*
 * Holds the seven fields of a SHOUTcast status line, as filled by StreamMetadataTask.
 */
package com.ixlerel.dev10047.app607832;

/**
 * A live stream's status as its SHOUTcast server reports it on the 7.html page. empty() is one
 * shared instance that stands for "no status".
 */
class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    /** Non-zero when the stream is online. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty rather than null, so the shared EMPTY instance also gives a usable title. EMPTY
     * is shared, so callers must not change its fields.
     */
    String songTitle = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
