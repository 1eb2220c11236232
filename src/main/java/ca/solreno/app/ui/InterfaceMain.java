package ca.solreno.app.ui;

/**
 * InterfaceMain allows fragments to access methods in the Activity
 * without having to save a reference to it.
 */
interface InterfaceMain {

    void removeDialogKey(String key);

    void goToSetupTab();

    void goToResultTab();

    void onScanComplete();

    /**
     * Lets a fragment ask the activity whether the dialog for key should appear.
     */
    boolean shouldShowDialog(String key);
}
