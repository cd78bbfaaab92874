package com.weldeno.http;

/**
 * Answer of a server request; both methods are called on the main thread.
 */
public interface IRequestListener<T> {

    void success(T data);

    void failed(int code, String msg);
}
