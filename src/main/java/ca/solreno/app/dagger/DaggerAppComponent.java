/*
 * Implements AppComponent by building one chain of providers from a NetworkModule: Context, then
 * cookie jar, then OkHttpClient, then Retrofit, then ApiService. Every link except the Context is
 * wrapped in DoubleCheck, so the first get() creates the object and later calls return the same
 * instance for the life of this component. Each inject method gives the shared ApiService to its
 * target through that type's members injector. Construction goes through Builder, which insists on
 * a non-null NetworkModule before build().
 */
package ca.solreno.app.dagger;

import android.content.Context;

import ca.solreno.app.dialog.DialogFragmentClaimInfo;
import ca.solreno.app.dialog.DialogFragmentClaimInfo_MembersInjector;
import ca.solreno.app.dialog.DialogFragmentModelSelection;
import ca.solreno.app.dialog.DialogFragmentModelSelection_MembersInjector;
import ca.solreno.app.dialog.DialogFragmentResult;
import ca.solreno.app.dialog.DialogFragmentResult_MembersInjector;
import ca.solreno.app.ui.ActivityLogin;
import ca.solreno.app.ui.ActivityLogin_MembersInjector;
import ca.solreno.app.ui.FragmentRecordQueryTable;
import ca.solreno.app.ui.FragmentRecordQueryTable_MembersInjector;
import ca.solreno.app.ui.FragmentRequest;
import ca.solreno.app.ui.FragmentRequest_MembersInjector;
import ca.solreno.scan.api.ApiService;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  private Provider<ApiService> provideCdrServiceProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<CookieJar> provideCookieJarProvider;

  /**
   * Not cached: each get() calls NetworkModule.getContext again, which returns the same stored
   * Context.
   */
  private Provider<Context> getContextProvider;

  private DaggerAppComponent(NetworkModule networkModuleParam) {

    initialize(networkModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order matters: each factory is created with the provider assigned just before it, so
   * reordering these steps would hand a null provider to a factory.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final NetworkModule networkModuleParam) {
    this.getContextProvider = NetworkModule_GetContextFactory.create(networkModuleParam);
    // DoubleCheck uses locking so that creation happens only once, even when callers arrive on
    // several threads.
    this.provideCookieJarProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideCookieJarFactory.create(networkModuleParam, getContextProvider));
    this.provideOkHttpClientProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideOkHttpClientFactory.create(
                networkModuleParam, provideCookieJarProvider));
    this.provideRetrofitProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideRetrofitFactory.create(
                networkModuleParam, provideOkHttpClientProvider));
    this.provideCdrServiceProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideCdrServiceFactory.create(
                networkModuleParam, provideRetrofitProvider));
  }

  @Override
  public void inject(ActivityLogin activity) {
    injectActivityLogin(activity);
  }

  @Override
  public void inject(FragmentRequest fragment) {
    injectFragmentRequest(fragment);
  }

  @Override
  public void inject(DialogFragmentClaimInfo dialog) {
    injectDialogFragmentClaimInfo(dialog);
  }

  @Override
  public void inject(DialogFragmentModelSelection dialog) {
    injectDialogFragmentModelSelection(dialog);
  }

  @Override
  public void inject(DialogFragmentResult dialog) {
    injectDialogFragmentResult(dialog);
  }

  @Override
  public void inject(FragmentRecordQueryTable fragment) {
    injectFragmentRecordQueryTable(fragment);
  }

  /**
   * The first injection of any type triggers get() through the whole chain; later injections reuse
   * the same ApiService, Retrofit, OkHttpClient and cookie jar.
   */
  private ActivityLogin injectActivityLogin(ActivityLogin instance) {
    ActivityLogin_MembersInjector.injectMApiService(instance, provideCdrServiceProvider.get());
    return instance;
  }

  private FragmentRequest injectFragmentRequest(FragmentRequest instance) {
    FragmentRequest_MembersInjector.injectMApiService(instance, provideCdrServiceProvider.get());
    return instance;
  }

  private DialogFragmentClaimInfo injectDialogFragmentClaimInfo(
      DialogFragmentClaimInfo instance) {
    DialogFragmentClaimInfo_MembersInjector.injectMApiService(
        instance, provideCdrServiceProvider.get());
    return instance;
  }

  private DialogFragmentModelSelection injectDialogFragmentModelSelection(
      DialogFragmentModelSelection instance) {
    DialogFragmentModelSelection_MembersInjector.injectMApiService(
        instance, provideCdrServiceProvider.get());
    return instance;
  }

  private DialogFragmentResult injectDialogFragmentResult(DialogFragmentResult instance) {
    DialogFragmentResult_MembersInjector.injectMApiService(
        instance, provideCdrServiceProvider.get());
    return instance;
  }

  private FragmentRecordQueryTable injectFragmentRecordQueryTable(
      FragmentRecordQueryTable instance) {
    FragmentRecordQueryTable_MembersInjector.injectMApiService(
        instance, provideCdrServiceProvider.get());
    return instance;
  }

  /**
   * networkModule() rejects null at once; build() throws if networkModule() was never called,
   * naming NetworkModule in the message.
   */
  public static final class Builder {
    private NetworkModule networkModule;

    private Builder() {
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public AppComponent build() {
      Preconditions.checkBuilderRequirement(networkModule, NetworkModule.class);
      return new DaggerAppComponent(networkModule);
    }
  }
}
