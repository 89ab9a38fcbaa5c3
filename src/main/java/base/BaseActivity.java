/*
 * Creates the AppCompatDelegate on the first call and returns that same instance on every later
 * call.
 */
package base;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity that leaves the wiring of its AppCompatDelegate to the subclass.
 */
public class BaseActivity extends FragmentActivity {
    private AppCompatDelegate delegate;

    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Passing null means the delegate gets no AppCompatCallback.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
