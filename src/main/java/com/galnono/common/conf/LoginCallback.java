package com.galnono.common.conf;

import com.b.a.a_2;

/**
 * Result of the SQBlaster wizard's Box login with its saved token: logged in lets the user go on,
 * a failure resets the login state and shows why.
 */
final class LoginCallback implements a_2.LoginListener {

    private final SQBlasterConfWizardActivity host;

    LoginCallback(SQBlasterConfWizardActivity host) {
        this.host = host;
    }

    @Override
    public void onLoggedIn(String authToken) {
        if (authToken != null && !authToken.equals("")) {
            host.authToken = authToken;
        }
        host.rightText.setText("Logged in");
        host.hideProgress();
    }

    @Override
    public void onFailure(String status) {
        host.resetLoginState();
        host.showError(status);
    }
}
