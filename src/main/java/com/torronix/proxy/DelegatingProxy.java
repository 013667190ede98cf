package com.torronix.proxy;

import com.torronix.nullability.Nullable;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dynamic proxy support.
 *
 * <p>A thorough understanding of {@link java.lang.reflect.Proxy} is recommended.</p>
 */
public class DelegatingProxy {

    /**
     * Ensures the proxy gets injected with the delegate object.
     *
     * <p>Calls to {@link #getDelegate} on the proxy return the delegate object.</p>
     */
    public interface Injectable<T> {

        /**
         * The proxy's handler answers every Injectable method with the delegate. This body runs
         * only on an object that is not such a proxy.
         */
        default T getDelegate() {
            throw new IllegalStateException("Should have been injected by the proxy");
        }
    }

    /**
     * Creates a proxy based on the given adapter type, delegating all public methods to the {@code delegate}.
     *
     * <p>A default method declared by the adapter type is delegated if the delegate has a matching method
     * and the method is not marked with {@link SkipDelegation}. Otherwise the default implementation is executed.</p>
     *
     * @param delegate The object that hosts the implementation of the adapter type.
     * @param adapterType The interface to proxy.
     * @param <S> The delegate type.
     * @param <T> The proxy type. The proxy also implements {@link Injectable}.
     */
    public static <S, T extends DelegatingProxy.Injectable<S>> T createDelegatingProxy(S delegate, Class<T> adapterType) {
        DefaultMethods.checkAdapterType(adapterType);

        // One cache per proxy. An invoker is resolved on the first call of a method and reused
        // afterwards. The delegate method is therefore chosen from the runtime argument types of
        // that first call, even if later calls pass other types.
        ConcurrentHashMap<Method, ArgumentInvoker> invokers = new ConcurrentHashMap<>();

        InvocationHandler invocationHandler = (InvocationHandler & Serializable) (proxy, method, arguments) -> {
            try {
                // Checked before unwrapping, so getDelegate never reaches the delegate itself.
                if (method.getDeclaringClass() == Injectable.class) {
                    return delegate;
                }

                // Proxy passes null, not an empty array, for no-argument methods. Proxies among
                // the arguments are replaced by their delegates, so the delegate receives its own
                // types.
                Object[] unwrappedArguments = arguments == null ? null : unwrapArguments(arguments);
                ArgumentInvoker invoker = invokers.computeIfAbsent(method, key -> {
                    // Only default methods declared on adapterType itself may fall back to their
                    // default body. Defaults inherited from superinterfaces take the else branch
                    // and throw if the delegate lacks them.
                    if (method.getDeclaringClass() == adapterType && method.isDefault()) {
                        if (!method.isAnnotationPresent(SkipDelegation.class)) {
                            Method delegateMethod = findDelegateMethod(delegate, method, unwrappedArguments);
                            if (delegateMethod != null) {
                                return new DelegateInvoker(delegate, method, delegateMethod);
                            }
                        }
                        // Reached when delegation is skipped by annotation or the delegate has no
                        // matching method.
                        return DefaultMethods.createInvoker(proxy, method);
                    } else {
                        // If this throws, computeIfAbsent stores nothing, so the next call of the
                        // method searches again.
                        return createDelegateInvoker(delegate, method, unwrappedArguments);
                    }
                });

                return invoker.invoke(unwrappedArguments);
            } catch (InvocationTargetException e) {
                // Rethrows what the target threw, not the reflection wrapper around it.
                throw e.getCause();
            }
        };

        // The proxy implements only adapterType, which extends Injectable, and is defined in the
        // adapter's class loader.
        return adapterType.cast(Proxy.newProxyInstance(adapterType.getClassLoader(), new Class[]{adapterType}, invocationHandler));
    }

    /**
     * Null and non-Injectable elements pass through unchanged; the result is always a new array.
     */
    private static Object[] unwrapArguments(Object[] arguments) {
        return Arrays.stream(arguments)
            .map(argument -> argument instanceof Injectable ? ((Injectable) argument).getDelegate() : argument)
            .toArray();
    }

    private static ArgumentInvoker createDelegateInvoker(Object delegate, Method proxyMethod, @Nullable Object[] arguments) {
        Method delegateMethod = findDelegateMethod(delegate, proxyMethod, arguments);
        if (delegateMethod == null) {
            throw new UnsupportedOperationException("Can't find delegate method " + delegate.getClass().getSimpleName() + "#" + proxyMethod.getName());
        }
        return new DelegateInvoker(delegate, proxyMethod, delegateMethod);
    }

    @Nullable
    private static Method findDelegateMethod(Object delegate, Method proxyMethod, @Nullable Object[] arguments) {
        // A null argument array means a no-argument method, so the search is for a parameterless
        // method.
        Class<?>[] parameterTypes = (arguments == null ? ArrayUtils.EMPTY_CLASS_ARRAY : argumentTypes(proxyMethod, arguments));
        return MethodUtils.getMatchingMethod(delegate.getClass(), proxyMethod.getName(), parameterTypes);
    }

    /**
     * getParameterTypes returns a new array on each call, so overwriting its entries leaves the
     * Method untouched. Non-null arguments contribute their runtime class so that overloads of the
     * delegate for concrete types can match. Null arguments keep the declared type.
     */
    private static Class<?>[] argumentTypes(Method method, Object[] args) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg != null) {
                parameterTypes[i] = arg.getClass();
            }
        }
        return parameterTypes;
    }
}
