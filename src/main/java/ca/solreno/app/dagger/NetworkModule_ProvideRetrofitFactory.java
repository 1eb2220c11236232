/*
 * Adapts NetworkModule's Retrofit provider method to Dagger's Factory interface. get() takes a
 * fresh OkHttpClient from the client provider and passes it, with the held module, to the static
 * provideRetrofit. That method calls the module and rejects a null result before returning it.
 */
package ca.solreno.app.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Builds Retrofit from the HTTP client provider. Each get() creates a new instance unless
 * DoubleCheck wraps this factory, as DaggerAppComponent does.
 */
public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> clientProvider;

  public NetworkModule_ProvideRetrofitFactory(
      NetworkModule module, Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // The client is asked for on every call, so whether Retrofit instances share one client
    // depends on how clientProvider is scoped.
    return provideRetrofit(module, clientProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(
      NetworkModule module, Provider<OkHttpClient> clientProvider) {
    return new NetworkModule_ProvideRetrofitFactory(module, clientProvider);
  }

  public static Retrofit provideRetrofit(NetworkModule instance, OkHttpClient client) {
    // Throws with this message if the module returns null, because the binding is not marked
    // @Nullable.
    return Preconditions.checkNotNull(
        instance.provideRetrofit(client),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
