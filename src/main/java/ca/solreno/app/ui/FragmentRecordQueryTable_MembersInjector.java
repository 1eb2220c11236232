/*
 * Dagger members injector that fills FragmentRecordQueryTable's mApiService field from a provider.
 * injectMembers asks the provider for a value on each call, and the static injectMApiService
 * assigns the field directly, which works because both classes share a package.
 */
package ca.solreno.app.ui;

import ca.solreno.scan.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentRecordQueryTable_MembersInjector implements MembersInjector<FragmentRecordQueryTable> {
  private final Provider<ApiService> mApiServiceProvider;

  public FragmentRecordQueryTable_MembersInjector(Provider<ApiService> mApiServiceProvider) {
    this.mApiServiceProvider = mApiServiceProvider;
  }

  public static MembersInjector<FragmentRecordQueryTable> create(Provider<ApiService> mApiServiceProvider) {
    return new FragmentRecordQueryTable_MembersInjector(mApiServiceProvider);
  }

  @Override
  public void injectMembers(FragmentRecordQueryTable instance) {
    injectMApiService(instance, mApiServiceProvider.get());
  }

  public static void injectMApiService(FragmentRecordQueryTable instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
