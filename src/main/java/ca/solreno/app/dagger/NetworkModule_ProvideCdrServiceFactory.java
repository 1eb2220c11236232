/*
 * Provider that creates an ApiService by getting a Retrofit from its upstream provider and passing
 * it to NetworkModule.provideCdrService. This factory builds a new result on every get();
 * DaggerAppComponent wraps it in DoubleCheck to keep a single instance.
 */
package ca.solreno.app.dagger;

import ca.solreno.scan.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideCdrServiceFactory implements Factory<ApiService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideCdrServiceFactory(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ApiService get() {
    // retrofitProvider.get() runs first, so a failure while building Retrofit surfaces here before
    // the module method is called.
    return provideCdrService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideCdrServiceFactory create(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideCdrServiceFactory(module, retrofitProvider);
  }

  /**
   * The static form lets callers supply a Retrofit directly; a null result from the module throws
   * NullPointerException with the given message.
   */
  public static ApiService provideCdrService(NetworkModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(
        instance.provideCdrService(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
