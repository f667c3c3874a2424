/* Stand-in for the Five ad SDK internals (the app keeps a copy of its public classes in app/ad): plain, shows and sends nothing. */
package image.cache;

public interface ConfigListener {
}
