/*
 * One callback for a result and another for an error text.
 */
package com.brivenia.appypie.utils;

/** Answer of a dialog or a request: success or failure. */
public interface AppypieCallback<T> {
    void success(T result);

    void failure(String error);
}
