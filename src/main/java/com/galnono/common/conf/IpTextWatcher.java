package com.galnono.common.conf;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

/**
 * IP field of one SQBlaster service in the wizard's summary (the field's tag is the service
 * name): the typed address becomes the service's IP, and Next is enabled only while every IP
 * entered is a valid IPv4 address.
 */
final class IpTextWatcher implements TextWatcher {

    private final SQBlasterConfWizardActivity host;
    private final EditText ipField;

    IpTextWatcher(SQBlasterConfWizardActivity host, EditText ipField) {
        this.host = host;
        this.ipField = ipField;
    }

    @Override
    public void afterTextChanged(Editable s) {
        host.serviceIps.put((String) ipField.getTag(), s.toString().trim());
        boolean valid = true;
        for (String ip : host.serviceIps.values()) {
            if (!ip.equals("") && !Patterns.IP_ADDRESS.matcher(ip).matches()) {
                valid = false;
            }
        }
        host.nextButton.setEnabled(valid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
