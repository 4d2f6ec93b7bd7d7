/*
 * Reads the title, artist, album and year tags of an audio file packaged with the app, given as an
 * asset descriptor, and hands them to a callback. doInBackground opens a media retriever on the
 * descriptor's byte range and returns MetadataTask's tag array, then releases the retriever and
 * closes the descriptor in every case. onPostExecute passes the four entries, in that order, to
 * the callback given to the constructor.
 */
package com.prirovex.laguperpisahansekolah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled audio file.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final MetadataTask.Callback callback;

    public AssetMetadataTask(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the file's bytes inside the packaged asset, so the
            // retriever reads only this track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // The file can't be read: no tags
            return new String[4];
        } finally {
            // Runs after a good read and after a failure alike, so the retriever and descriptor
            // are let go whichever way the method ends.
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Entries are title, artist, album and year by position; on a failed read all four are
        // null.
        callback.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
