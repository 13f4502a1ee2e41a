/*
 * Holds either an error with a code or a success with a body. The private constructor limits
 * subclasses to the two nested ones, and isError tells callers which getter applies.
 */
package com.ixnovik.app.util;

public class Result<T, E> {

    private Result() {
    }

    /**
     * Calling the getter that does not match the subtype throws ClassCastException, so check
     * isError first.
     */
    public final E getCode() {
        return ((ErrorResult<T, E>) this).code;
    }

    public final T getBody() {
        return ((SuccessResult<T, E>) this).body;
    }

    public final boolean isError() {
        return this instanceof ErrorResult;
    }

    public static class ErrorResult<T, E> extends Result<T, E> {

        public E code;

        public ErrorResult(E code) {
            this.code = code;
        }
    }

    public static class SuccessResult<T, E> extends Result<T, E> {

        public T body;

        public SuccessResult(T body) {
            this.body = body;
        }
    }
}
