/*
 * Wraps a response body, delegating length and type to it, and counts bytes as its source is read,
 * calling the listener after each read.
 */
package cn.galnotia.draw.utils.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private BufferedSource bufferedSource;
    private final ResponseBody responseBody;
    private ProgressListener listener;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener){
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // The wrapped source is built once and reused, so a single ForwardingSource keeps the
        // running total across all reads.
        if(null == bufferedSource){
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source){
        return new ForwardingSource(source) {
            long totalRead = 0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // End of stream returns -1, which adds nothing, so the final callback gets done
                // true with the total unchanged.
                totalRead += read != -1 ?read : 0;
                // The second argument is the wrapped body's full contentLength, which OkHttp
                // reports as -1 when it is unknown.
                if(null != listener) listener.onProgress(totalRead, responseBody.contentLength(), read == -1);
                return read;
            }
        };
    }

    public interface ProgressListener{
        void onProgress(long totalBytes, long remainingBytes, boolean done);
    }
}
