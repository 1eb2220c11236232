/*
 * Supplies the network objects for the injector. These are a cookie jar persisted in
 * SharedPreferences, an OkHttpClient that uses it together with a token interceptor and a logging
 * interceptor, a Retrofit with Gson conversion bound to the API root, and the ApiService built
 * from that Retrofit. Each of these providers is singleton-scoped; the Context passed to the
 * constructor is handed out as the ApplicationContext binding.
 */
package ca.solreno.app.dagger;

import android.content.Context;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.TokenInterceptor;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * module which provides all required dependencies about network
 */
@Module
public class NetworkModule {

  /**
   * Name of the system property that overrides the API root; it is read on every getApiRoot call.
   */
  public static final String API_ROOT_PROPERTY = "solreno.api.root";
  private static final String API_ROOT_PROD = "https://secure.vendor.example";
  private static final String API_ROOT_DEV = "https://dev.vendor.example";
  final Context mContext;

  public NetworkModule(Context context) {
    this.mContext = context;
  }

  @Provides
  @Singleton
  ApiService provideCdrService(Retrofit retrofit) {
    // Retrofit builds an implementation of the ApiService interface from that interface's
    // annotations.
    return retrofit.create(ApiService.class);
  }

  @Provides
  @Singleton
  Retrofit provideRetrofit(OkHttpClient client) {
    // The base URL is read once, when Retrofit is built; because this provider is a singleton,
    // setting the property after that has no effect on it.
    return new Retrofit.Builder()
        .baseUrl(this.getApiRoot())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build();
  }

  @Provides
  @Singleton
  OkHttpClient provideOkHttpClient(CookieJar cookieJar) {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // With level NONE, the logging interceptor passes requests on without writing anything.
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);

    // OkHttp runs application interceptors in the order they are added, so TokenInterceptor
    // handles a request before the logging interceptor does.
    return new OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(new TokenInterceptor(getContext(), getApiRoot()))
            .addInterceptor(logging).build();
  }

  @Provides
  @Singleton
  CookieJar provideCookieJar(@Named("ApplicationContext") Context context) {
    // SetCookieCache keeps cookies in memory, and SharedPrefsCookiePersistor stores them in the
    // context's SharedPreferences so they last across app restarts.
    return new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
  }

  @Provides
  @Named("ApplicationContext")
  Context getContext() {
    return mContext;
  }

  /**
   * The production root unless the system property API_ROOT_PROPERTY names another. The same value
   * goes to both Retrofit and TokenInterceptor.
   */
  private String getApiRoot() {
    return System.getProperty(API_ROOT_PROPERTY, API_ROOT_PROD);
  }
}
