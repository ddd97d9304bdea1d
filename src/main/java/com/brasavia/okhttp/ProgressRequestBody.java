/*
 * Wraps a request body so progress can be tracked. writeTo sends the body's bytes through a
 * forwarding sink that passes them on to the real sink, keeps a running total, and calls the
 * listener after each write.
 */
package com.brasavia.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装一个 RequestBody，写出时把累计字节数报告给监听器。
 * 监听器抛出的异常会中断请求。
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody requestBody;
    private final ProgressRequestListener listener;

    public ProgressRequestBody(RequestBody requestBody, ProgressRequestListener listener) {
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
    public void writeTo(BufferedSink sink) throws IOException {
        // If the length is unknown (-1), done is never true.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The bytes are forwarded before they are counted, so a report never runs ahead of
                // the data handed to the real sink.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // For example, a 10000-byte body that reaches this sink as 8192 and then 1808
                // bytes gives (8192, 10000, false) and then (10000, 10000, true).
                listener.onRequestProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        });
        // The counter lives in this anonymous sink, so each writeTo call, such as a retry, starts
        // again from 0.
        requestBody.writeTo(countingSink);
        // countingSink buffers its input, so without this flush the last bytes would stay unsent
        // and the final done report would not fire.
        countingSink.flush();
    }
}
