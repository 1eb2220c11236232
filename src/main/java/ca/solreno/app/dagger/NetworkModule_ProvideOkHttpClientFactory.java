/*
 * Provider that creates the OkHttpClient by getting a cookie jar from its upstream provider and
 * passing it to NetworkModule.provideOkHttpClient. Each get() here builds a new client;
 * DaggerAppComponent wraps this factory in DoubleCheck so that all users share one client.
 */
package ca.solreno.app.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private final Provider<CookieJar> cookieJarProvider;

  public NetworkModule_ProvideOkHttpClientFactory(
      NetworkModule module, Provider<CookieJar> cookieJarProvider) {
    this.module = module;
    this.cookieJarProvider = cookieJarProvider;
  }

  @Override
  public OkHttpClient get() {
    // Getting the cookie jar first means its whole upstream chain, including the Context, is
    // resolved before the client is built.
    return provideOkHttpClient(module, cookieJarProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      NetworkModule module, Provider<CookieJar> cookieJarProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(module, cookieJarProvider);
  }

  /**
   * A null result from the module throws NullPointerException with the given message.
   */
  public static OkHttpClient provideOkHttpClient(NetworkModule instance, CookieJar cookieJar) {
    return Preconditions.checkNotNull(
        instance.provideOkHttpClient(cookieJar),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
