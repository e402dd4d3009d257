package app.errors;

/**
 * Strings are read and written by key; clear takes no key.
 */
public interface StringStore {
    String getString(String str);

    void clear();

    void putString(String str, String str2);
}
