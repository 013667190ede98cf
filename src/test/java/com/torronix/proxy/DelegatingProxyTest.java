/*
 * Checks DelegatingProxy, which implements an interface at run time by calling matching methods on
 * a host object that does not implement it. The tests cover which default methods are delegated,
 * how a proxy passed as an argument reaches the host, and how failures surface.
 */
package com.torronix.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DelegatingProxyTest {

    /**
     * getDelegate comes from Injectable; the default methods differ in whether Host has a match
     * and whether delegation is skipped.
     */
    public interface Greeter extends DelegatingProxy.Injectable<Object> {

        String greet(String name);

        boolean isSame(Greeter other);

        String missing();

        default String delegatedDefault() {
            return "default body";
        }

        @SkipDelegation
        default String skipped() {
            return "skipped default";
        }

        default String undelegated() {
            return "own default " + greet("you");
        }
    }

    private static class Host {

        public String greet(String name) {
            if (name.isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            return "hello " + name;
        }

        /**
         * Takes a Host where Greeter declares a Greeter, so isSame(greeter) returning true shows
         * that the proxy passes its host in place of a proxy argument.
         */
        public boolean isSame(Host other) {
            return other == this;
        }

        public String delegatedDefault() {
            return "host body";
        }

        public String skipped() {
            return "host skipped";
        }
    }

    @Test
    void delegatesMethodsAndDefaultsToTheHost() {
        Host host = new Host();
        Greeter greeter = DelegatingProxy.createDelegatingProxy(host, Greeter.class);

        assertEquals("hello world", greeter.greet("world"));
        assertEquals("host body", greeter.delegatedDefault());
        // SkipDelegation makes the interface body run even though Host has skipped().
        assertEquals("skipped default", greeter.skipped());
        // Host has no undelegated, so the default body runs, and its greet call still goes to the
        // host.
        assertEquals("own default hello you", greeter.undelegated());
        assertSame(host, greeter.getDelegate());
        assertTrue(greeter.isSame(greeter));
        assertFalse(greeter.isSame(DelegatingProxy.createDelegatingProxy(new Host(), Greeter.class)));
    }

    @Test
    void failuresReachTheCallerUnwrapped() {
        Greeter greeter = DelegatingProxy.createDelegatingProxy(new Host(), Greeter.class);
        // The host's own exception arrives with its type and message, not wrapped.
        assertEquals("no name", assertThrows(IllegalArgumentException.class, () -> greeter.greet("")).getMessage());
        // A missing host method is reported only when it is called, as
        // UnsupportedOperationException.
        assertEquals("Can't find delegate method Host#missing", assertThrows(UnsupportedOperationException.class, greeter::missing).getMessage());
        // A class instead of an interface is refused.
        assertThrows(IllegalArgumentException.class, () -> DelegatingProxy.createDelegatingProxy(new Host(), (Class) Host.class));
    }
}
