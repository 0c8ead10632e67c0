/*
 * Reads metadata from an asset. The source must be an AssetFileDescriptor, because setDataSource
 * casts to it. The descriptor is always closed once the retriever has been given its offset and
 * length, even when that call throws.
 */
package com.ixlerel.dev10047.app607832;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset: execute(AssetFileDescriptor). */
class AssetMetadataTask extends FileMetadataTask {

    AssetMetadataTask(Task.MetadataListener listener) {
        super(listener);
    }

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        try {
            // An asset is a slice of a larger file, so the retriever needs the start offset and
            // length, not just the descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
