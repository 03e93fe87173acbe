/*
 * Holds one shared Retrofit setup that creates HTTP API interfaces using Gson for JSON and RxJava
 * 1 call adapters. A static initializer runs the private constructor when the class loads, which
 * prepares the builders; createService builds Retrofit on first use and reuses it for every later
 * service.
 */
package org.dorralix.beam.provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {
    public static RetrofitClient instance = null;
    private static Retrofit retrofit;
    private static Retrofit.Builder retrofitBuilder = null;
    private static HttpLoggingInterceptor loggingInterceptor = null;
    private static OkHttpClient.Builder clientBuilder = null;

    private RetrofitClient() {
        instance = this;
        // The base URL comes from the system property beam.api.url, with a built-in default.
        retrofitBuilder = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(System.getProperty("beam.api.url", "https://api.catalog.example"))
                .addConverterFactory(GsonConverterFactory.create());
        loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder = new OkHttpClient.Builder();
    }

    public final <S> S createService(Class<S> serviceClass) {
        if (retrofit == null) {
            // The client is attached only here, so clientBuilder changes made before the first
            // createService call take effect and later ones do not.
            retrofitBuilder.client(clientBuilder.build());
            retrofit = retrofitBuilder.build();
        }
        return retrofit.create(serviceClass);
    }

    static {
        // Runs once at class load; the constructor stores itself in instance.
        new RetrofitClient();
    }
}
