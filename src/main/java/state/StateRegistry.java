package state;

import androidx.savedstate.SavedStateRegistry;

/**
 * Registers saved-state providers with an activity's SavedStateRegistry.
 */
public final class StateRegistry {
    private final SavedStateRegistry registry;

    public StateRegistry(SavedStateRegistry registry) {
        this.registry = registry;
    }

    public final void registerProvider(String key, SavedStateRegistry.SavedStateProvider provider) {
        registry.registerSavedStateProvider(key, provider);
    }
}
