/*
 * Returns a user agent string each time provide is called.
 */
package app.errors;

public interface UserAgentProvider {
    String provide();
}
