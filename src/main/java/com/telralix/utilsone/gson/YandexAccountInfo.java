/*
 * Gson model of an account's id and login; getAccountName returns the login.
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

@Keep
public class YandexAccountInfo {
    protected String id;

    protected String login;

    public String getAccountName() {
        return login;
    }
}
