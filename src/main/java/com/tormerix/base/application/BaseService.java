package com.tormerix.base.application;

import android.content.Context;

/**
 * Base of the service binders: the context they work in and the checks on their arguments.
 */
public class BaseService {

    protected Context androidContext;

    protected void validateMinNumber(long value, String name, long min) {
        if (value < min) {
            throw new IllegalArgumentException(name + " must be at least " + min + ", was " + value);
        }
    }

    protected void validateNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
