// Stand-in for the Hyphenate IM SDK: the callback of an asynchronous call that answers a value.
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
