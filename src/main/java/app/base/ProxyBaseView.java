/*
 * An empty final class that adds nothing to what CompatBase provides.
 */
package app.base;

import compat.CompatBase;

public final class ProxyBaseView extends CompatBase {
}
