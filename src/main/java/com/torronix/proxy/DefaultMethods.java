package com.torronix.proxy;

import com.torronix.nullability.Nullable;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Support for handling default method calls in proxies.
 */
public abstract class DefaultMethods implements ArgumentInvoker {

    /**
     * Holds InvocationHandler#invokeDefault when the running JDK provides it, otherwise null. It
     * is looked up reflectively so this class still loads on runtimes without it.
     */
    @Nullable
    private static final Method invokeDefaultMethod = MethodUtils.getMatchingMethod(InvocationHandler.class, "invokeDefault", Object.class, Method.class, Object[].class);

    /**
     * Verifies whether an adapter interface type can support default methods.
     *
     * <p>Default method manipulation doesn't work on Java 8 for interfaces that are not publicly accessible.</p>
     */
    static void checkAdapterType(Class<?> adapterType) {
        if (!adapterType.isInterface()) {
            throw new IllegalArgumentException("The adapter type must be an interface.");
        }

        // Only default methods declared directly on the interface are checked, because
        // getDeclaredMethods ignores inherited ones. Public interfaces and later Java versions
        // pass without this check.
        if (SystemUtils.IS_JAVA_1_8
            && !Modifier.isPublic(adapterType.getModifiers())
            && Arrays.stream(adapterType.getDeclaredMethods()).anyMatch(Method::isDefault)
        ) {
            throw new IllegalArgumentException("The adapter type " + adapterType.getName() + " must be public to support default methods on Java 8");
        }
    }

    /**
     * Create an invoker for a default method.
     */
    public static ArgumentInvoker createInvoker(Object proxy, Method method) {
        // The method-handle fallback is used only when invokeDefault is missing on this runtime.
        if (invokeDefaultMethod == null) {
            // No InvocationHandler#invokeDefault available, fall back to a method handle
            return (ArgumentInvoker & Serializable) DefaultMethodHandles.INSTANCE.handleFor(proxy, method)::invokeWithArguments;
        } else {
            // invokeDefault is static, hence the null receiver. Failures in the default body
            // arrive wrapped in InvocationTargetException, which the proxy's handler unwraps.
            return (ArgumentInvoker & Serializable) arguments -> invokeDefaultMethod.invoke(null, proxy, method, arguments);
        }
    }
}
