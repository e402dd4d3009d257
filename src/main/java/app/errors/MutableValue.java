package app.errors;

/**
 * Holds a T read by get and replaced by store (or set); getRaw reads the stored text.
 */
public interface MutableValue<T> {
    String getRaw();

    void store(T value);

    T get();

    default void set(T value) {
        store(value);
    }
}
