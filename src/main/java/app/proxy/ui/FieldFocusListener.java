/*
 * Outlines the card around whichever input field this listener watches while that field has focus.
 * Kinds 0, 1 and 2 pick the address, port and username cards, and any other kind, including
 * negative ones, picks the password card. Gaining focus sets the stroke to blue #2280F4, and
 * losing it sets the stroke to grey #979797.
 */
package app.proxy.ui;

import android.graphics.Color;
import android.view.View;

import com.jalvator.proxyconnector.MainActivity;

final public class FieldFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final MainActivity activity;

    public FieldFocusListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    final public void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                // Any focus change replaces the red #FF0000 stroke that MainActivityClickListener
                // sets when the address is empty.
                if (hasFocus) {
                    activity.addressCard.setStrokeColor(Color.parseColor("#2280F4"));
                } else {
                    activity.addressCard.setStrokeColor(Color.parseColor("#979797"));
                }
                return;
            }
            case 1: {
                // The same happens to the red stroke set on a rejected port, so an error outline
                // lasts only until the field gains or loses focus.
                if (hasFocus) {
                    activity.portCard.setStrokeColor(Color.parseColor("#2280F4"));
                } else {
                    activity.portCard.setStrokeColor(Color.parseColor("#979797"));
                }
                return;
            }
            case 2: {
                if (hasFocus) {
                    activity.usernameCard.setStrokeColor(Color.parseColor("#2280F4"));
                } else {
                    activity.usernameCard.setStrokeColor(Color.parseColor("#979797"));
                }
                return;
            }
            default: {
                if (hasFocus) {
                    activity.passwordCard.setStrokeColor(Color.parseColor("#2280F4"));
                } else {
                    activity.passwordCard.setStrokeColor(Color.parseColor("#979797"));
                }
            }
        }
    }
}
