package com.torronix.proxy;

import com.torronix.nullability.Nullable;

/**
 * Invokes one resolved method with the arguments of a proxy call.
 */
@FunctionalInterface
public interface ArgumentInvoker {

    /**
     * @param arguments the call's arguments, null for a method without parameters
     */
    @Nullable
    Object invoke(@Nullable Object[] arguments) throws Throwable;
}
