package com.torronix.proxy;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Method handles for default methods, for runtimes without InvocationHandler#invokeDefault (Java 8
 * to 15).
 */
enum DefaultMethodHandles {

    INSTANCE;

    /**
     * Returns a handle that runs the default body of the given method on the proxy.
     */
    MethodHandle handleFor(Object proxy, Method method) {
        Class<?> declaringClass = method.getDeclaringClass();
        try {
            return privateLookupIn(declaringClass).unreflectSpecial(method, declaringClass).bindTo(proxy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot access default method " + method, e);
        }
    }

    private static MethodHandles.Lookup privateLookupIn(Class<?> type) throws ReflectiveOperationException {
        try {
            // Java 9 to 15
            Method privateLookupIn = MethodHandles.class.getMethod("privateLookupIn", Class.class, MethodHandles.Lookup.class);
            return (MethodHandles.Lookup) privateLookupIn.invoke(null, type, MethodHandles.lookup());
        } catch (NoSuchMethodException e) {
            // Java 8 has no public way to a private lookup in another class.
            Constructor<MethodHandles.Lookup> constructor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(type, MethodHandles.Lookup.PRIVATE);
        }
    }
}
