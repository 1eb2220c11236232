/*
 * Assigns an ApiService to a DialogFragmentClaimInfo's mApiService field: create and the
 * constructor only keep the Provider, and injectMembers asks it for a service each time it runs
 * and hands it to the static injectMApiService.
 */
package ca.solreno.app.dialog;

import ca.solreno.scan.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DialogFragmentClaimInfo_MembersInjector implements MembersInjector<DialogFragmentClaimInfo> {
  private final Provider<ApiService> mApiServiceProvider;

  public DialogFragmentClaimInfo_MembersInjector(Provider<ApiService> mApiServiceProvider) {
    this.mApiServiceProvider = mApiServiceProvider;
  }

  public static MembersInjector<DialogFragmentClaimInfo> create(
      Provider<ApiService> mApiServiceProvider) {
    return new DialogFragmentClaimInfo_MembersInjector(mApiServiceProvider);
  }

  @Override
  public void injectMembers(DialogFragmentClaimInfo instance) {
    // Provider.get runs once per injection, so whether separate dialogs share one service is
    // decided by the provider's scope.
    injectMApiService(instance, mApiServiceProvider.get());
  }

  public static void injectMApiService(DialogFragmentClaimInfo instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
