package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * Stand-in for PersistentCookieJar's cookie jar type, which is not served here.
 */
public interface ClearableCookieJar extends CookieJar {
}
