/*
 * Plain holder for track tags, with no checks or defaults.
 */
package com.ixlerel.dev10047.app607832;

/** Tag values of a file or asset track; a field is null when its tag is missing. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
