package com.elvaza.StellioLite.Tasks;

/**
 * Result of a BaseTask, delivered on the main thread: onError when the task set errorMessage,
 * otherwise onResult.
 */
public interface TaskCallback<T> {

    void onResult(T result);

    void onError(String message);
}
