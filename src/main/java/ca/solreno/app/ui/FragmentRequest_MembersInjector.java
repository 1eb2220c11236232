/*
 * Dagger members injector that fills FragmentRequest's mApiService field. injectMembers takes a
 * fresh value from the provider on each call, and the static injectMApiService assigns it straight
 * to the package-visible field.
 */
package ca.solreno.app.ui;

import ca.solreno.scan.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentRequest_MembersInjector implements MembersInjector<FragmentRequest> {
  private final Provider<ApiService> mApiServiceProvider;

  public FragmentRequest_MembersInjector(Provider<ApiService> mApiServiceProvider) {
    this.mApiServiceProvider = mApiServiceProvider;
  }

  public static MembersInjector<FragmentRequest> create(Provider<ApiService> mApiServiceProvider) {
    return new FragmentRequest_MembersInjector(mApiServiceProvider);
  }

  @Override
  public void injectMembers(FragmentRequest instance) {
    injectMApiService(instance, mApiServiceProvider.get());
  }

  public static void injectMApiService(FragmentRequest instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
