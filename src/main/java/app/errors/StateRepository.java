package app.errors;

/**
 * Values of type T are stored and read by string key.
 */
public interface StateRepository<T> {
    T get(String str);

    String getKeyFor(String str);

    void put(String str, T t);
}
