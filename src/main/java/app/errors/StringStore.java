/*
 * Stores strings under string keys and clears every stored entry.
 */
package app.errors;

public interface StringStore {
    String getString(String key);

    void clear();

    void putString(String key, String value);
}
