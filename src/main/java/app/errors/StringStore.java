package app.errors;

/**
 * Strings are read and written by key; clear takes no key.
 */
public interface StringStore {
    String getString2(String str);

    void clear();

    void putString2(String str, String str2);
}
