/*
 * Gives ActivityLogin its ApiService. injectMembers takes a value from the provider each time, and
 * the static injectMApiService writes it straight into the activity's mApiService field, which
 * therefore cannot be private. create and the constructor only keep the provider.
 */
package ca.solreno.app.ui;

import ca.solreno.scan.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ActivityLogin_MembersInjector implements MembersInjector<ActivityLogin> {
  private final Provider<ApiService> mApiServiceProvider;

  public ActivityLogin_MembersInjector(Provider<ApiService> mApiServiceProvider) {
    this.mApiServiceProvider = mApiServiceProvider;
  }

  public static MembersInjector<ActivityLogin> create(Provider<ApiService> mApiServiceProvider) {
    return new ActivityLogin_MembersInjector(mApiServiceProvider);
  }

  @Override
  public void injectMembers(ActivityLogin instance) {
    injectMApiService(instance, mApiServiceProvider.get());
  }

  public static void injectMApiService(ActivityLogin instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
