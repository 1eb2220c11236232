/*
 * Callbacks for a Bluetooth connection: connecting, progress with a message and number, success,
 * or failure with a message.
 */
package ca.solreno.app.bt;

public interface BTConnectionInterface {
    public void btConnectionSuccess();
    public void btConnectionFailed(String message);
    public void btConnecting();
    public void btConnectionProgress(String message, int progress);
}
