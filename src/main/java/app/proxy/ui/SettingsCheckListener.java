/*
 * Stores a changed settings switch in the activity's shared configuration, then writes the whole
 * configuration with ConfigStore.save. Kind 0 sets the auto-start flag, and any other kind sets
 * the flag for checking liveness before connecting.
 */
package app.proxy.ui;

import android.widget.CompoundButton;

import com.jalvator.proxyconnector.MainActivity;

import storage.ConfigStore;

final public class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final MainActivity activity;
    public SettingsCheckListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    final public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                // The in-memory value changes before the save, so ProxyWorkerThread's auto-start
                // check reads it even if saving fails.
                activity.configuration.setAutoStart(isChecked);
                ConfigStore.save(activity, activity.configuration);
                return;
            }
            default: {
                activity.configuration.setCheckLiveBeforeConnecting(isChecked);
                ConfigStore.save(activity, activity.configuration);
                return;
            }
        }
    }
}
