/*
 * Adds the stored access token and a User-Agent header to each request, and recovers once from a
 * 401. On a 401 it keeps a buffered copy of the rejected response and asks the get_token endpoint
 * for a new token, using both stored tokens. If that reply is a 200, it saves the new token to the
 * "pref_name" preferences and repeats the original request with it. Any other outcome returns the
 * buffered 401. The retry's response is returned whatever its code, so the original request is
 * sent at most twice.
 */
package ca.solreno.scan.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenInterceptor implements Interceptor {
    private Context mContext;
    private String mApiRoot;
    /**
     * Stays empty if the package lookup fails, and that empty value is then sent as the header.
     */
    private String userAgent = "";

    public TokenInterceptor(Context context, String apiRoot) {
        mContext = context;
        mApiRoot = apiRoot;

        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Combines the app's version name, its build number and the device's Android API
            // level. For example, build 15 on API 30 gives "build:15" and "Android API 30" inside
            // the parentheses.
            userAgent = "CrashScan/" + packageInfo.versionName
                    + " (ca.solreno.crashscan; build:"
                    + String.valueOf(packageInfo.versionCode)
                    + "; Android API " + String.valueOf(Build.VERSION.SDK_INT)
                    + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // first, we will attempt a request with the current auth token
        Request request = chain.request()
                .newBuilder()
                .header("x-access-token", getAuthToken())
                .header("User-Agent", userAgent)
                .build();

        Response response = chain.proceed(request);

        // if that request fails to authenticate, get a new token
        if (response.code() == 401) {
            // close the old response, keeping a copy of it to return if no new token is had
            Response unauthorized = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build();
            response.close();
            response = unauthorized;

            // Built from the original request, so it keeps that request's headers. .get() drops
            // any body, and the URL is replaced with the token endpoint.
            Request tokenRequest = chain.request()
                    .newBuilder()
                    .get()
                    .addHeader("x-access-token", getAuthToken())
                    .addHeader("x-refresh-token", getRefreshToken())
                    .addHeader("User-Agent", userAgent)
                    .url(mApiRoot + "/api/v1/get_token")
                    .build();

            Response tokenResponse = chain.proceed(tokenRequest);
            // if we couldn't refresh token then return 401 response
            if (tokenResponse.code() == 401 || tokenResponse.code() == 403) {
                tokenResponse.close();
            } else if (tokenResponse.code() == 200) {
                try {
                    // A reply without a token field, or an IOException during the retry, falls to
                    // the catch, and the buffered 401 is returned.
                    JSONObject jsonObject = new JSONObject(tokenResponse.body().string());
                    String newToken = jsonObject.getString("token");

                    // Saved before the retry, because the retry reads the token back through
                    // getAuthToken.
                    updateToken(newToken);

                    // retry the original request
                    Request retryRequest = chain.request()
                            .newBuilder()
                            .header("x-access-token", getAuthToken())
                            .header("User-Agent", userAgent)
                            .build();
                    response = chain.proceed(retryRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    private void updateToken(String token) {
        // This is the same "pref_name" file the getters read.
        SharedPreferences.Editor editor = mContext.getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit();
        // commit writes synchronously before returning, unlike apply.
        editor.putString("key_access_token", token).commit();
    }

    private String getAuthToken() {
        SharedPreferences preferences = mContext.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        // A missing token reads as an empty string, which is still sent as the header value.
        return preferences.getString("key_access_token", "");
    }

    private String getRefreshToken() {
        SharedPreferences preferences = mContext.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        return preferences.getString("key_refresh_token", "");
    }
}
