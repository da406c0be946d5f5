/*
 * Holds either a value or an exception from one backend call; success is judged only by a non-null
 * value.
 */
package backend;

public class Result2<T> {
    private Exception error;
    private T value;

    public Result2(Exception error) {
        this.error = error;
    }

    public Result2(T value) {
        this.value = value;
    }

    public Exception getError() {
        return error;
    }

    public T getValue() {
        return value;
    }

    /**
     * A result built from a null value reports false here even though it has no error.
     */
    public boolean hasValue() {
        return value != null;
    }
}
