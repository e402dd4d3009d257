package app.errors;

/**
 * Values of type T are stored and read by string key.
 */
public interface StateRepository<T> {
    T get(String str);

    String getRaw(String str);

    void set(String str, T t);
}
