package com.galritia.freev.pojo;

/**
 * One stored sign-in: the OAuth2 token and the account it belongs to.
 */
public class Token {

    private String token;
    private String ac_name;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAc_name() {
        return ac_name;
    }

    public void setAc_name(String ac_name) {
        this.ac_name = ac_name;
    }
}
