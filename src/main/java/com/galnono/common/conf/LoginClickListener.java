package com.galnono.common.conf;

import android.content.Intent;
import android.view.View;

import com.galnono.common.activities.BoxAuthentication;

/**
 * Login button of the SQBlaster wizard: opens the Box login, whose token comes back to the
 * wizard's onActivityResult (request 100).
 */
final class LoginClickListener implements View.OnClickListener {

    private final SQBlasterConfWizardActivity host;

    LoginClickListener(SQBlasterConfWizardActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(host, BoxAuthentication.class);
        intent.putExtra("API_KEY", "YOUR_BOX_API_KEY");
        host.startActivityForResult(intent, 100);
    }
}
