/*
 * Merchant login data: the app's Context, user and password.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

/**
 * Stores the Context, user and password given to the constructor in final fields and returns the
 * same references from its getters; none of the three is checked for null or emptiness.
 */
public class RedCLSLoginData {

    private final Context context;
    private final String user;
    private final String password;

    public RedCLSLoginData(Context context, String user, String password) {
        this.context = context;
        this.user = user;
        this.password = password;
    }

    public Context getContext() {
        return context;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
