package com.jalravia.security.api;

import android.os.Handler;
import android.os.Looper;

import com.jalravia.security.R;
import com.jalravia.security.RealmConfig;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit clients. The base URL is the app setting R.string.api_base_url and must end
 * with "/", because every endpoint is relative ("token", "api/...").
 * The scalars converter comes first, so a String body (LocationService) is sent as it is; every
 * other body and typed response goes through Gson.
 * Callbacks are delivered on the main looper, as Retrofit does on a device, so callers may touch
 * views and dialogs from onResponse/onFailure.
 */
public class API {

    private static Retrofit retrofit;
    private static OkHttpClient client;

    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * The client without a token, built once and shared.
     */
    public static synchronized Retrofit getApi() {
        if (retrofit == null) {
            retrofit = build(getClient());
        }
        return retrofit;
    }

    /**
     * A client that adds "Authorization: Bearer <accessToken>" to every request. It is built per
     * call, on the shared connection pool, so each caller gets the token it passed.
     */
    public static Retrofit getApiAutorization(final String accessToken) {
        OkHttpClient authClient = getClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .header("Authorization", "Bearer " + accessToken)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        return build(authClient);
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().build();
        }
        return client;
    }

    /**
     * The text a transport failure is reported with: its message, or its class name when it has
     * none (a timeout may have none), so listeners never get null.
     */
    public static String failureText(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    private static Retrofit build(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(RealmConfig.getApp().getString(R.string.api_base_url))
                .client(okHttpClient)
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
