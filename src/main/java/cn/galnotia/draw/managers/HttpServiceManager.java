/*
 * Builds Retrofit clients for the app's HTTP APIs. The singleton, made on the first getInstance
 * call, runs init once: it prepares the request-parameter interceptor's version code, builds an
 * OkHttp client with that interceptor, and creates a Retrofit for the CDN base URL with Jackson
 * conversion and RxJava 2 call adapters, which createApi then uses to make service proxies.
 * buildRetrofit instead makes a separate instance whose client also reports download progress to a
 * listener and which has no RxJava adapter.
 */
package cn.galnotia.draw.managers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import cn.galnotia.draw.common.ServerConfig;
import cn.galnotia.draw.utils.network.ProgressInterceptor;
import cn.galnotia.draw.utils.network.ProgressResponseBody;
import cn.galnotia.draw.utils.network.RequestParamInterceptor;

public class HttpServiceManager {
    /**
     * volatile so that, with the double-checked lock in getInstance, other threads see the fully
     * built instance.
     */
    private static volatile HttpServiceManager instance;
    private Retrofit retrofit = null;

    /**
     * Uses the Retrofit passed in, for example one from buildRetrofit, rather than the
     * singleton's.
     */
    public static <T> T createService(Class<T> clz, Retrofit retrofit) {
        return retrofit.create(clz);
    }

    public static HttpServiceManager getInstance() {
        if (instance == null) {
            synchronized (HttpServiceManager.class) {
                if (instance == null) {
                    // init runs on the local object before it is assigned, so getInstance never
                    // hands out an instance whose retrofit is still null.
                    HttpServiceManager manager = new HttpServiceManager();
                    manager.init();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    public static Retrofit buildRetrofit(ProgressResponseBody.ProgressListener listener) {
        ProgressInterceptor interceptor = new ProgressInterceptor();
        // The listener is set before the client is built, so every response through this client
        // reports progress to it.
        interceptor.setListener(listener);
        Retrofit.Builder builder = new Retrofit.Builder();
        // The progress interceptor is added as a network interceptor and sees responses as they
        // come off the network; the parameter interceptor is an application interceptor, the same
        // one init uses.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(interceptor)
                .addInterceptor(RequestParamInterceptor.getInstance())
                .build();
        builder.client(client);
        builder.baseUrl(ServerConfig.cdnBase);
        builder.addConverterFactory(JacksonConverterFactory.create());
        return builder.build();
    }

    /**
     * Relies on init having set retrofit, which getInstance guarantees.
     */
    public <T> T createApi(Class<T> cls) {
        return retrofit.create(cls);
    }

    public void init() {
        // The version code is prepared before any request can pass through the shared interceptor.
        RequestParamInterceptor.getInstance().initVersionCode();
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor(RequestParamInterceptor.getInstance());
        OkHttpClient okHttpClient = client.build();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(ServerConfig.cdnBase);
        builder.client(okHttpClient);
        builder.addConverterFactory(JacksonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofit = builder.build();

        builder = new Retrofit.Builder();
        builder.baseUrl(ServerConfig.secondaryHost);
        builder.client(okHttpClient);
        builder.addConverterFactory(JacksonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit secondaryRetrofit = builder.build();
    }
}
