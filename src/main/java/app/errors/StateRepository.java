/*
 * Stores values of type T under string keys, with access to their raw text.
 */
package app.errors;

public interface StateRepository<T> {
    T get(String key);

    String getRaw(String key);

    void set(String key, T value);
}
