package com.torronix.enterprise.testacceleration.client.executor;

import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionSource;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.nullability.Nullable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.immutables.value.Value;

/**
 * What a test task asks of the executors. Built with ImmutableExecutorsRequest.builder().
 */
@Value.Immutable
public interface ExecutorsRequest {

    int maxLocalExecutors();

    /**
     * How long the availability of remote executors may be checked, retries included.
     */
    Duration estimationTimeout();

    boolean isRemoteExecutionPreferred();

    int getRequestedExecutors();

    /**
     * Caps the requested count of remote executors when set.
     */
    @Nullable
    Integer getExecutorsLimit();

    @Nullable
    BrokerConnectionSource getBrokerConnectionSource();

    Duration getConnectionWaitTimeout();

    ExecutorsRequestId getRequestId();

    List<BuildRequirement> getBuildRequirements();

    WorkspaceOptions getWorkspaceOptions();

    Path getWorkerJar();
}
