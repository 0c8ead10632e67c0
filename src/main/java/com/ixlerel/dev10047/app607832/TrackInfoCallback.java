/*
 * Single-method callback through which a finished tag lookup delivers its result.
 */
package com.ixlerel.dev10047.app607832;

/** Receives the tags read by a FileMetadataTask or AssetMetadataTask, on the main thread. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
