/*
 * A token reply holding a result flag plus access and refresh token strings, each empty until
 * filled.
 */
package ca.solreno.scan.api;

public class TokenResponse {
    public Boolean result = false;
    public String token = "";
    public String refresh = "";

    @Override
    public String toString() {
        return "result: " + result + ", token: " + token + ", refresh: " + refresh;
    }
}
