// Stand-in for the radio box partner's pairing screen (EnOcean receiver, and io-homecontrol
// emitter/receiver/thermostat by the "type" extra). The partner's box and its pairing steps aren't
// here: the screen shows which pairing it was opened for and returns when the user is done.
package com.decelect.ubiwizz.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PairingEnoceanReceiverActivity extends Activity {

    /** The pairing this screen does when the app sends no "type" extra. */
    protected String getDefaultType() {
        return "enocean_rec";
    }

    /** The pairing asked for by the app: its "type" extra, else this screen's own. */
    public String getPairingType() {
        String type = getIntent().getStringExtra("type");
        return type != null ? type : getDefaultType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pairing " + getPairingType());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Put the device in pairing mode (" + getPairingType() + "), then press Done.");
        layout.addView(text);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(done);
        setContentView(layout);
    }
}
