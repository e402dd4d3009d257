package app.errors;

/**
 * Holds a T read by get and replaced by setValue.
 */
public interface MutableValue<T> {
    String getKey();

    void setValue(T t);

    T get();
}
