/*
 * Builds one shared Retrofit instance and lazily creates one cached proxy per API interface from
 * it. Every getter uses double-checked locking on the ApiClient class: first an unlocked null
 * check on a volatile field, then a second check inside the lock, so concurrent first callers
 * create the object only once. Service getters call getClient while holding the same class lock,
 * which works because Java monitors are reentrant. All services therefore share one OkHttp client,
 * with the same timeouts and session-expiry interceptor.
 */
package com.lanvomex.rycldw.api;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Retrofit needs a base URL ending in "/". The service paths have no leading slash, so they
     * resolve under it. The system property rycldw.api.url, when set, replaces it (runs and tests
     * point it at this machine).
     */
    private static final String BASE_URL = "https://jt808.example/";
    /**
     * Volatile so that a thread which reads a non-null value also sees the fully built object;
     * without it, the unlocked first check could return a half-initialised instance.
     */
    private static volatile Retrofit retrofit = null;
    private static volatile DeviceApiService deviceApiService = null;
    private static volatile AuthApiService authApiService = null;
    private static volatile RegistrationApiService registrationApiService = null;
    private static volatile HelpApiService helpApiService = null;
    private static volatile PrivacyApiService privacyApiService = null;
    private static volatile WalletApiService walletApiService = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            synchronized (ApiClient.class) {
                if (retrofit == null) {
                    // Connect, read and write are each capped at 10 seconds. The pool keeps up to
                    // 5 idle connections for 5 minutes. OkHttp does not retry failed connections,
                    // so a dropped call reaches the caller as an error.
                    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                            .retryOnConnectionFailure(false);

                    // 添加会话失效拦截器(检测其他设备登录,强制登出)
                    httpClientBuilder.addInterceptor(new SessionExpiredInterceptor());

                    OkHttpClient httpClient = httpClientBuilder.build();

                    // The property is read only when the instance is first built; a later change
                    // to rycldw.api.url has no effect because the built Retrofit is cached.
                    retrofit = new Retrofit.Builder()
                            .baseUrl(System.getProperty("rycldw.api.url", BASE_URL))
                            .client(httpClient)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                }
            }
        }
        // After the first successful build, every caller gets the same instance without taking the
        // lock.
        return retrofit;
    }

    public static DeviceApiService getDeviceApiService() {
        if (deviceApiService == null) {
            synchronized (ApiClient.class) {
                if (deviceApiService == null) {
                    // create runs at most once per interface; later calls return the cached proxy.
                    deviceApiService = getClient().create(DeviceApiService.class);
                }
            }
        }
        return deviceApiService;
    }

    public static AuthApiService getAuthApiService() {
        if (authApiService == null) {
            synchronized (ApiClient.class) {
                if (authApiService == null) {
                    authApiService = getClient().create(AuthApiService.class);
                }
            }
        }
        return authApiService;
    }

    public static RegistrationApiService getRegistrationApiService() {
        if (registrationApiService == null) {
            synchronized (ApiClient.class) {
                if (registrationApiService == null) {
                    registrationApiService = getClient().create(RegistrationApiService.class);
                }
            }
        }
        return registrationApiService;
    }

    public static HelpApiService getHelpApiService() {
        if (helpApiService == null) {
            synchronized (ApiClient.class) {
                if (helpApiService == null) {
                    helpApiService = getClient().create(HelpApiService.class);
                }
            }
        }
        return helpApiService;
    }

    public static PrivacyApiService getPrivacyApiService() {
        if (privacyApiService == null) {
            synchronized (ApiClient.class) {
                if (privacyApiService == null) {
                    privacyApiService = getClient().create(PrivacyApiService.class);
                }
            }
        }
        return privacyApiService;
    }

    public static WalletApiService getWalletApiService() {
        if (walletApiService == null) {
            synchronized (ApiClient.class) {
                if (walletApiService == null) {
                    walletApiService = getClient().create(WalletApiService.class);
                }
            }
        }
        return walletApiService;
    }
}
