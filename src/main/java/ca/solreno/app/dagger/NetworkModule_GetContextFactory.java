/*
 * Exposes NetworkModule.getContext as a Provider; get() asks the module each time with no caching.
 * The static getContext throws NullPointerException with the given message if the module returns
 * null.
 */
package ca.solreno.app.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_GetContextFactory implements Factory<Context> {
  private final NetworkModule module;

  public NetworkModule_GetContextFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return getContext(module);
  }

  public static NetworkModule_GetContextFactory create(NetworkModule module) {
    return new NetworkModule_GetContextFactory(module);
  }

  public static Context getContext(NetworkModule instance) {
    return Preconditions.checkNotNull(
        instance.getContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
