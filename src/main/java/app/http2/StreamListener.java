/*
 * Declares the per-stream callbacks an HTTP/2 frame reader hands headers, header completion,
 * resets and data payloads to, each keyed by stream id. NOOP accepts every event and ignores
 * resets. It discards data by skipping exactly the announced byte count, so the shared source is
 * left at the next frame's bytes.
 */
package app.http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

public interface StreamListener {
    boolean onHeaders(int streamId, List<Header> headers);
    boolean onHeadersEnd(int streamId, List<Header> headers, boolean inFinished);
    void onRstStream(int streamId, ErrorCode errorCode);
    boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException;

    static final StreamListener NOOP = new StreamListener() {
        @Override
        public boolean onHeaders(int streamId, List<Header> headers) {
            return true;
        }

        @Override
        public boolean onHeadersEnd(int streamId, List<Header> headers, boolean inFinished) {
            return true;
        }

        @Override
        public void onRstStream(int streamId, ErrorCode errorCode) {
        }

        @Override
        public boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException {
            // Skipping consumes the whole payload; if fewer than byteCount bytes were taken here,
            // the rest would stay in the source for whoever reads next.
            source.skip(byteCount);
            return true;
        }
    };
}
