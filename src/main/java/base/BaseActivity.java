package base;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import state.StateRegistry;

/**
 * A FragmentActivity that leaves the wiring of its AppCompatDelegate to the subclass.
 */
public class BaseActivity extends FragmentActivity {
    public final StateController stateController = new StateController(new StateRegistry(getSavedStateRegistry()));

    private AppCompatDelegate delegate;

    public final void addOnContextReadyListener(OnContextAvailableListener listener) {
        addOnContextAvailableListener(listener);
    }

    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public static final class StateController {
        public final StateRegistry registry;

        public StateController(StateRegistry registry) {
            this.registry = registry;
        }
    }
}
