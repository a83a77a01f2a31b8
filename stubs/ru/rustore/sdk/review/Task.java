/*
 * Stand-in for the RuStore review SDK, which no registry here serves: a task that has finished
 * with its result. Listeners run at once; it never fails. See README.
 */
package ru.rustore.sdk.review;

public class Task<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Throwable throwable);
    }

    private final T result;

    Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
