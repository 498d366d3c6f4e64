package com.melvadex.java.network;

/**
 * Hears the progress of an upload made with SIDHttpNet.upload.
 */
public interface UploadListener {
    /**
     * @param progress the percent of the body written so far, from 0 to 100.
     */
    void onProgressUpdate(int progress);
}
