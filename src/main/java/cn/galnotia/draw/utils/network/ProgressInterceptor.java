/*
 * After the chain returns a response, its body is swapped for a ProgressResponseBody, so reads
 * report progress to the listener set through setListener.
 */
package cn.galnotia.draw.utils.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ProgressInterceptor implements Interceptor {
    ProgressResponseBody.ProgressListener listener;
    public void setListener(ProgressResponseBody.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
    }
}
