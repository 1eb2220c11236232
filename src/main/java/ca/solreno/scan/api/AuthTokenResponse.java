/*
 * Login token reply; the initializers start loginkey as "" and result as false rather than null.
 * toString prints every field.
 */
package ca.solreno.scan.api;

public class AuthTokenResponse {
    public String loginkey = "";
    public Boolean result = false;
    public String country_code;
    public int organization_id;

    public AuthTokenResponse() {
    }

    @Override
    public String toString() {
        return "result: " + result + ", loginkey: " + loginkey + ", country_code: " + country_code + ", organization_id:" + organization_id;
    }
}
