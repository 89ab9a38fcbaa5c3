package compat;

/**
 * The plain base of app.base.ProxyBaseView.
 */
public class CompatBase {
}
