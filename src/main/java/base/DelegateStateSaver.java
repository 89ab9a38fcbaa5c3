/*
 * On each save request, builds a new Bundle and lets the delegate write its state into it;
 * DelegateContextListener reads that state back.
 */
package base;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

/**
 * Saves the state of the activity's AppCompatDelegate.
 */
public final class DelegateStateSaver implements SavedStateRegistry.SavedStateProvider {
    public final BaseActivity activity;

    public DelegateStateSaver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Bundle saveState() {
        Bundle state = new Bundle();
        activity.getDelegate().onSaveInstanceState(state);
        return state;
    }
}
