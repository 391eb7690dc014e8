/*
 * Copies the login form's views from an inflated hierarchy into LoginActivity's protected fields
 * and clears them again in unbind. Each lookup uses findRequiredViewAsType, which fails when an id
 * is missing or a view has the wrong type; unbind may run only once.
 */
package com.galnono.common.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galnono.common.R;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; afterwards null marks the bindings as cleared.
   */
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target._emailText = Utils.findRequiredViewAsType(source, R.id.input_email, "field '_emailText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", EditText.class);
    target._loginButton = Utils.findRequiredViewAsType(source, R.id.btn_login, "field '_loginButton'", Button.class);
    target._signupLink = Utils.findRequiredViewAsType(source, R.id.link_signup, "field '_signupLink'", TextView.class);
    target._resetLink = Utils.findRequiredViewAsType(source, R.id.link_reset, "field '_resetLink'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._signupLink = null;
    target._resetLink = null;

    this.target = null;
  }
}
