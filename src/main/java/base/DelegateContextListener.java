/*
 * Runs when the activity's context is ready. It takes the delegate from BaseActivity.getDelegate,
 * so this call may be the one that creates it.
 */
package base;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Once the activity has its context, installs the delegate's view factory and creates the
 * delegate with the state that DelegateStateSaver saved.
 */
public final class DelegateContextListener implements OnContextAvailableListener {
    public final BaseActivity activity;

    public DelegateContextListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        AppCompatDelegate delegate = activity.getDelegate();
        // The view factory is installed before onCreate, which is the order AppCompat requires.
        delegate.installViewFactory();
        // Consuming the key removes its bundle. With no saved state, or on a second call, onCreate
        // gets null.
        delegate.onCreate(activity.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat"));
    }
}
