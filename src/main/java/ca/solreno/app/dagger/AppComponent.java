/*
 * Declares the singleton-scoped injector built from NetworkModule. Each inject overload fills the
 * ApiService member of one activity, fragment or dialog type, and DaggerAppComponent implements
 * these methods.
 */
package ca.solreno.app.dagger;

import ca.solreno.app.dialog.DialogFragmentClaimInfo;
import ca.solreno.app.dialog.DialogFragmentModelSelection;
import ca.solreno.app.dialog.DialogFragmentResult;
import ca.solreno.app.ui.ActivityLogin;
import ca.solreno.app.ui.FragmentRecordQueryTable;
import ca.solreno.app.ui.FragmentRequest;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {NetworkModule.class})
public interface AppComponent {
    void inject(ActivityLogin activity);
    void inject(FragmentRequest fragment);
    void inject(DialogFragmentClaimInfo dialog);
    void inject(DialogFragmentModelSelection dialog);
    void inject(DialogFragmentResult dialog);
    void inject(FragmentRecordQueryTable fragment);
}
