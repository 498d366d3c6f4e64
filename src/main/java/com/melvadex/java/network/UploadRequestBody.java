/*
 * Wraps another RequestBody so that the bytes it writes are counted on their way to the network.
 * Content type and length come straight from the wrapped body. writeTo puts a counting
 * ForwardingSink in front of the real sink, hands the wrapped body a buffered view of it, and
 * reports 100 * written / total after each forwarded write.
 */
package com.melvadex.java.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UploadRequestBody sends the wrapped body unchanged and tells the listener, if any, the percent
 * of its bytes written so far.
 */
public class UploadRequestBody extends RequestBody {
    private final RequestBody requestBody;
    /**
     * May be null; the bytes are still counted but no progress is reported.
     */
    private final UploadListener listener;

    public UploadRequestBody(RequestBody requestBody, @Nullable UploadListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(@NotNull BufferedSink sink) throws IOException {
        // Read once before writing, because every percent is taken against this length.
        final long total = contentLength();
        // The wrapped body writes into this buffer, so progress arrives once per chunk that
        // reaches the ForwardingSink, not once per byte.
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            private long written = 0;

            @Override
            public void write(@NotNull Buffer source, long byteCount) throws IOException {
                // Forwarding first means a reported percent only counts bytes already passed to
                // the real sink.
                super.write(source, byteCount);
                written += byteCount;
                if (listener != null) {
                    // Multiplying before dividing keeps small fractions, for example 100 * 5000 /
                    // 20000 = 25, where 5000 / 20000 * 100 would give 0 in long arithmetic.
                    listener.onProgressUpdate((int) (100 * written / total));
                }
            }
        });
        requestBody.writeTo(progressSink);
        // Pushes bytes still held in the buffer through the counting sink, so the last update is
        // reported and the real sink gets the tail.
        progressSink.flush();
    }
}
