/*
 * Checked exception carrying a readable failure message, optionally wrapping the underlying cause.
 */
package com.jalnevio.takephoto.exception;

/**
 * 拍照或选图失败的原因.
 */
public class TakeException extends Exception {

    public TakeException(String message) {
        super(message);
    }

    public TakeException(String message, Throwable cause) {
        super(message, cause);
    }
}
