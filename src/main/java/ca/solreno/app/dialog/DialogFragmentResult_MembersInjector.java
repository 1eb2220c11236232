/*
 * Supplies a DialogFragmentResult with its ApiService. injectMembers fetches one instance from the
 * provider on each call, and the static injectMApiService assigns it to the fragment's
 * package-visible field. The setter can also be called directly with any ApiService.
 */
package ca.solreno.app.dialog;

import ca.solreno.scan.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DialogFragmentResult_MembersInjector implements MembersInjector<DialogFragmentResult> {
  private final Provider<ApiService> mApiServiceProvider;

  public DialogFragmentResult_MembersInjector(Provider<ApiService> mApiServiceProvider) {
    this.mApiServiceProvider = mApiServiceProvider;
  }

  public static MembersInjector<DialogFragmentResult> create(
      Provider<ApiService> mApiServiceProvider) {
    return new DialogFragmentResult_MembersInjector(mApiServiceProvider);
  }

  @Override
  public void injectMembers(DialogFragmentResult instance) {
    injectMApiService(instance, mApiServiceProvider.get());
  }

  public static void injectMApiService(DialogFragmentResult instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
