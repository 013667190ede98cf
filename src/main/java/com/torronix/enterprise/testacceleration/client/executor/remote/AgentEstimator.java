/*
 * Builds an EstimateAgents message from the request's id, the executor cap and the build
 * requirements, sends it over the broker channel and waits for the boolean answer. The wait is
 * bounded by the estimation timeout given at construction. A timeout throws, while a failed or
 * interrupted wait yields an empty result, so callers can tell "no answer" from "no match".
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.duration.DurationFormatter;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.TimeoutExceededException;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.EstimateAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.common.RequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Asks the broker whether agents match a request, waiting at most the estimation timeout.
 */
class AgentEstimator {

    private final Duration estimationTimeout;

    AgentEstimator(Duration estimationTimeout) {
        this.estimationTimeout = estimationTimeout;
    }

    /**
     * Empty when the answer failed, for example because the connection is gone.
     *
     * @throws TimeoutExceededException when no answer arrives in time
     */
    Optional<Boolean> estimate(ExecutorsRequest request, int maxExecutors, WebSocketChannel<ClientMessage> channel) {
        ExecutorsRequestId requestId = request.getRequestId();
        // The requirements' strings go into a LinkedHashSet, which keeps their order and drops
        // repeated strings: "os=linux jdk=17 os=linux" gives [os=linux, jdk=17].
        EstimateAgents estimate = EstimateAgents.create(
            RequestId.of(requestId.getSessionId(), requestId.getId()),
            maxExecutors,
            request.getBuildRequirements().stream()
                .map(BuildRequirement::toString)
                .collect(Collectors.toCollection(LinkedHashSet::new))
        );
        try {
            // The timeout is passed in whole milliseconds, so a timeout of 1 second waits 1000 ms
            // and any sub-millisecond part is dropped.
            return Optional.of(channel.request(estimate).get(estimationTimeout.toMillis(), TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            throw new TimeoutExceededException("The broker gave no estimate within " + DurationFormatter.format(estimationTimeout));
        } catch (ExecutionException e) {
            // The request completed exceptionally; this is reported as an empty result, not
            // thrown.
            return Optional.empty();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
