package annotations;

/**
 * Marks classes that the system reaches by name, so they keep their names.
 */
public @interface KeepMarker {
}
