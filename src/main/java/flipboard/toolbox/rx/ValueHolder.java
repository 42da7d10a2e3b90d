package flipboard.toolbox.rx;

/** Carries a possibly null value through an Observable. */
public class ValueHolder<T> {
    private final T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
