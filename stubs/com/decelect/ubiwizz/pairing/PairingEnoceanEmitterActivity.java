// Stand-in for the radio box partner's EnOcean emitter pairing screen (see
// PairingEnoceanReceiverActivity).
package com.decelect.ubiwizz.pairing;

public class PairingEnoceanEmitterActivity extends PairingEnoceanReceiverActivity {

    @Override
    protected String getDefaultType() {
        return "enocean_emit";
    }
}
