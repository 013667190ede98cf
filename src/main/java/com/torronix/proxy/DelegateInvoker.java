package com.torronix.proxy;

import com.torronix.nullability.Nullable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls the delegate's method found for a proxy method. A failure inside that method arrives as
 * InvocationTargetException, which the proxy's handler unwraps.
 */
final class DelegateInvoker implements ArgumentInvoker {

    private final Object delegate;
    private final Method delegateMethod;

    DelegateInvoker(Object delegate, Method proxyMethod, Method delegateMethod) {
        this.delegate = delegate;
        this.delegateMethod = delegateMethod;
        // A public method of a class that is not public can only be called reflectively once it
        // is made accessible.
        if (!Modifier.isPublic(delegate.getClass().getModifiers()) || !Modifier.isPublic(delegateMethod.getModifiers())) {
            delegateMethod.setAccessible(true);
        }
    }

    @Override
    @Nullable
    public Object invoke(@Nullable Object[] arguments) throws Throwable {
        return delegateMethod.invoke(delegate, arguments);
    }
}
