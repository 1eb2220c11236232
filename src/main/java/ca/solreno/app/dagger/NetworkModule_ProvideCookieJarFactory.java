/*
 * Provider that creates the cookie jar by getting a Context from its upstream provider and passing
 * it to NetworkModule.provideCookieJar. Each get() builds a new jar; the single shared jar comes
 * from the DoubleCheck wrapper in DaggerAppComponent.
 */
package ca.solreno.app.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CookieJar;

public final class NetworkModule_ProvideCookieJarFactory implements Factory<CookieJar> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideCookieJarFactory(
      NetworkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CookieJar get() {
    return provideCookieJar(module, contextProvider.get());
  }

  public static NetworkModule_ProvideCookieJarFactory create(
      NetworkModule module, Provider<Context> contextProvider) {
    return new NetworkModule_ProvideCookieJarFactory(module, contextProvider);
  }

  /**
   * A null result from the module throws NullPointerException with the given message.
   */
  public static CookieJar provideCookieJar(NetworkModule instance, Context context) {
    return Preconditions.checkNotNull(
        instance.provideCookieJar(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
