/*
 * Hands an ApiService to a DialogFragmentModelSelection. injectMembers asks the stored provider
 * for an instance each time it runs and passes it to the static setter, which writes the
 * fragment's mApiService field directly. That field therefore has to be visible to this package,
 * not private.
 */
package ca.solreno.app.dialog;

import ca.solreno.scan.api.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DialogFragmentModelSelection_MembersInjector implements MembersInjector<DialogFragmentModelSelection> {
  private final Provider<ApiService> mApiServiceProvider;

  public DialogFragmentModelSelection_MembersInjector(Provider<ApiService> mApiServiceProvider) {
    this.mApiServiceProvider = mApiServiceProvider;
  }

  public static MembersInjector<DialogFragmentModelSelection> create(
      Provider<ApiService> mApiServiceProvider) {
    return new DialogFragmentModelSelection_MembersInjector(mApiServiceProvider);
  }

  @Override
  public void injectMembers(DialogFragmentModelSelection instance) {
    injectMApiService(instance, mApiServiceProvider.get());
  }

  public static void injectMApiService(DialogFragmentModelSelection instance,
      ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
