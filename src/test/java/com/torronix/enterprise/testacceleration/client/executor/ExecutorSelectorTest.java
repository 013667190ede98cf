/*
 * Checks how executors are chosen between a local and a remote provider. A fallback selector asks
 * the local provider first, asks the remote one only when needed, yields a primary and a fallback
 * executor, and closes both providers; a retrying selector repeats the availability check until
 * executors appear or the request's estimation timeout runs out. A failing provider refuses only
 * when a request allows no local executors. The tests use a counting Provider and a request
 * builder with fixed defaults.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.testacceleration.client.executor.ExecutorSelector.ExecutorAvailability;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ExecutorSelectorTest {

    /**
     * Listeners that ignore every call, since these tests only look at which executors are chosen.
     */
    private static final ExecutorListener executorListener = new ExecutorListener() {
        @Override
        public void executorRegistered(String descriptor) {
        }

        @Override
        public void executorUnregistered(String descriptor) {
        }
    };
    private static final ExecutorProvider.ProviderListener providerListener = (agentId, failure) -> {
    };

    /**
     * Stands for a provider that the library's caller hands in.
     */
    private static class Provider implements ExecutorProvider {

        /**
         * Each provider owns one executor instance, so assertSame shows which provider a selection
         * came from.
         */
        final TestExecutor executor = () -> {
        };
        /**
         * Decides each availability answer; a supplier may also throw to stand for a failing
         * check.
         */
        final Supplier<Boolean> matches;
        /**
         * Read by the tests: checks counts availability queries and created counts executor
         * creations.
         */
        int checks;
        int created;
        boolean closed;

        Provider(Supplier<Boolean> matches) {
            this.matches = matches;
        }

        @Override
        public boolean hasMatchingExecutors(ExecutorsRequest executorsRequest) {
            checks++;
            return matches.get();
        }

        @Override
        public TestExecutor createExecutor(ExecutorsRequest executorsRequest, ExecutorListener executorListener, ProviderListener providerListener) {
            created++;
            return executor;
        }

        @Override
        public void close() {
            closed = true;
            // close always throws after setting closed, so the close test can see whether the
            // other provider was still closed.
            throw new IllegalStateException("close failed");
        }
    }

    /**
     * Defaults allow one local executor, a zero estimation timeout and no remote preference; tests
     * change single fields before build.
     */
    private static ImmutableExecutorsRequest.Builder request() {
        return ImmutableExecutorsRequest.builder()
            .maxLocalExecutors(1)
            .estimationTimeout(Duration.ZERO)
            .isRemoteExecutionPreferred(false)
            .requestedExecutors(2)
            .connectionWaitTimeout(Duration.ofSeconds(1))
            .requestId(ExecutorsRequestId.of("session", 1))
            .workspaceOptions(WorkspaceOptions.of(List.of(), List.of(), List.of(), List.of()))
            .workerJar(Paths.get("worker.jar"));
    }

    @Test
    void failingProviderRefusesOnlyWithoutLocalExecutors() {
        FailingExecutorProvider offline = FailingExecutorProvider.offlineFailure(IllegalStateException::new);
        ExecutorsRequest noLocal = request().maxLocalExecutors(0).build();

        // With zero local executors the failing provider throws and its message names offline
        // mode; the remote-unavailable variant's message starts differently.
        assertTrue(assertThrows(IllegalStateException.class, () -> offline.hasMatchingExecutors(noLocal)).getMessage().contains("offline mode"));
        assertThrows(IllegalStateException.class, () -> offline.createExecutor(noLocal, executorListener, providerListener));
        assertTrue(assertThrows(IllegalStateException.class, () -> FailingExecutorProvider.remoteUnavailable(IllegalStateException::new).hasMatchingExecutors(noLocal))
            .getMessage().startsWith("Remote executors cannot be used"));
        // When local executors are allowed, the same provider answers false and hands out NO_OP
        // instead of throwing.
        assertFalse(offline.hasMatchingExecutors(request().build()));
        assertSame(TestExecutor.NO_OP, offline.createExecutor(request().build(), executorListener, providerListener));
    }

    @Test
    void remoteIsCheckedOnlyWithoutLocalMatch() {
        Provider remote = new Provider(() -> true);
        ExecutorAvailability localMatch = new FallbackExecutorSelector(new Provider(() -> true), remote).checkMatches(request().build());
        assertTrue(localMatch.isAvailable());
        // A local match leaves the remote answer empty, and the remote provider is never asked, as
        // its zero check count shows.
        assertEquals(Optional.empty(), localMatch.hasMatchingRemoteExecutors());
        assertEquals(0, remote.checks);

        ExecutorAvailability remoteMatch = new FallbackExecutorSelector(new Provider(() -> false), remote).checkMatches(request().build());
        assertEquals(ExecutorAvailability.of(false, Optional.of(true)), remoteMatch);
        assertTrue(remoteMatch.isAvailable());

        // No local match and no remote answer is not a valid state, so isAvailable throws instead
        // of answering.
        assertThrows(IllegalStateException.class, () -> ExecutorAvailability.of(false, Optional.empty()).isAvailable());
    }

    @Test
    void selectsLocalFirstUnlessRemoteIsPreferredAndMatches() {
        Provider local = new Provider(() -> true);
        Provider remote = new Provider(() -> true);
        FallbackExecutorSelector selector = new FallbackExecutorSelector(local, remote);

        ExecutorSelection notPreferred = selector.select(request().build(), executorListener, providerListener);
        assertSame(local.executor, notPreferred.getPrimary());
        // Without a preference the local executor is primary and the remote one the fallback.
        assertSame(remote.executor, notPreferred.getFallback());

        local.created = 0;
        ExecutorSelection preferred = selector.select(request().isRemoteExecutionPreferred(true).build(), executorListener, providerListener);
        assertSame(remote.executor, preferred.getPrimary());
        // With remote preferred and matching, the remote executor is primary; local creations stay
        // at 0 until getFallback is called, so the fallback is created on first access.
        assertEquals(0, local.created);
        assertSame(local.executor, preferred.getFallback());
        assertEquals(1, local.created);

        // A remote check that answers false or throws TimeoutExceededException both end with local
        // as primary and NO_OP as fallback, so a timed-out check does not fail selection.
        for (Supplier<Boolean> noRemote : List.<Supplier<Boolean>>of(() -> false, () -> {
            throw new TimeoutExceededException("too slow");
        })) {
            ExecutorSelection fallback = new FallbackExecutorSelector(local, new Provider(noRemote))
                .select(request().isRemoteExecutionPreferred(true).build(), executorListener, providerListener);
            assertSame(local.executor, fallback.getPrimary());
            assertSame(TestExecutor.NO_OP, fallback.getFallback());
        }
    }

    @Test
    void closeClosesBothProvidersWhenTheFirstFails() {
        Provider local = new Provider(() -> true);
        Provider remote = new Provider(() -> true);
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> new FallbackExecutorSelector(local, remote).close());
        assertTrue(local.closed && remote.closed);
        // One close failure is thrown and the other attached as suppressed, so neither is lost.
        assertEquals(1, thrown.getSuppressed().length);
    }

    @Test
    void retriesUntilExecutorsAreAvailable() {
        Provider local = new Provider(() -> false);
        int[] calls = {0};
        // The remote check answers true only on its third call, with 10 ms between tries and a
        // ten-second budget.
        Provider remote = new Provider(() -> ++calls[0] == 3);
        RetryingExecutorSelector selector = new RetryingExecutorSelector(new FallbackExecutorSelector(local, remote), Duration.ofMillis(10));

        assertTrue(selector.checkMatches(request().estimationTimeout(Duration.ofSeconds(10)).build()).isAvailable());
        // Retrying stops at the first available result, after exactly three checks.
        assertEquals(3, remote.checks);
    }

    @Test
    void retriesOnlyWhileTimeLastsAndReturnsTheLastResult() {
        Provider remote = new Provider(() -> false);
        RetryingExecutorSelector selector = new RetryingExecutorSelector(new FallbackExecutorSelector(new Provider(() -> false), remote), Duration.ofMillis(20));

        assertFalse(selector.checkMatches(request().estimationTimeout(Duration.ofMillis(20)).build()).isAvailable());
        // A 20 ms budget with a 20 ms interval leaves room for one check only, and its false
        // answer is returned.
        assertEquals(1, remote.checks);

        assertFalse(selector.checkMatches(request().estimationTimeout(Duration.ofMillis(200)).build()).isAvailable());
        // A 200 ms budget with 20 ms waits allows several more checks that still end false; the
        // count adds up over both calls.
        assertTrue(remote.checks > 3);
    }

    @Test
    void failureAbortsRetryingAtOnce() {
        Provider remote = new Provider(() -> {
            throw new TimeoutExceededException("too slow");
        });
        RetryingExecutorSelector selector = new RetryingExecutorSelector(new FallbackExecutorSelector(new Provider(() -> false), remote), Duration.ofMillis(10));

        // A check that throws ends retrying at once: the exception propagates after a single
        // remote check, though most of the ten seconds remained.
        assertThrows(TimeoutExceededException.class, () -> selector.checkMatches(request().estimationTimeout(Duration.ofSeconds(10)).build()));
        assertEquals(1, remote.checks);
    }
}
