package com.ixdefen.common;

/**
 * Reports either a result or the text of an error.
 */
public interface ISuccessFailCallback<T> {
    void onSuccess(T result);

    void onFail(String error);
}
