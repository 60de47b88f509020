// Stand-in for the Facebook sign-in SDK's LoginManager, which can't be had here: only the members
// the app calls. No Facebook session exists here, so logging out has nothing to end.
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * The SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
    }
}
