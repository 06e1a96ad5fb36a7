package com.ixdefen.common;

/**
 * A single-result callback.
 */
public interface ICallback<T> {
    void callback(T obj);
}
