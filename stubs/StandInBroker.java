/*
 * Stand-in for the test-distribution broker, the server that hands build agents to clients. It is
 * not the real broker: it keeps a fixed list of agents in memory, answers the client messages that
 * this library sends, and records every message it receives, for tests and the example.
 */
package stubs;

import com.torronix.enterprise.testacceleration.client.connector.BrokerConnection;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListenerRegistry;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.AbortAcquire;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.AcquireAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.EstimateAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ReleaseAgent;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ReleaseAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.server.AgentAssigned;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInBroker implements BrokerConnection, WebSocketChannel<ClientMessage> {

    private static class Agent {
        final UUID id = UUID.randomUUID();
        final String name;
        final Set<String> capabilities;
        Integer heldBy;

        Agent(String name, Set<String> capabilities) {
            this.name = name;
            this.capabilities = capabilities;
        }
    }

    private final BrokerConnectionListenerRegistry registry;
    private final List<Agent> agents = new ArrayList<>();
    private final List<ClientMessage> received = new ArrayList<>();
    /** Open acquires by request id, and how many more agents each may still get. */
    private final Map<Integer, AcquireAgents> open = new HashMap<>();
    private final Map<Integer, Integer> stillWanted = new HashMap<>();
    /** Messages are handled one at a time on this thread, as a server's replies arrive after the send. */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInBroker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param agentCapabilities each agent's name and capabilities, for example "os=linux"
     */
    public StandInBroker(BrokerConnectionListenerRegistry registry, Map<String, Set<String>> agentCapabilities) {
        this.registry = registry;
        new TreeMap<>(agentCapabilities).forEach((name, capabilities) -> agents.add(new Agent(name, capabilities)));
    }

    @Override
    public WebSocketChannel<ClientMessage> getChannel() {
        return this;
    }

    @Override
    public void send(ClientMessage message) {
        record(message);
        thread.execute(() -> handle(message));
    }

    @Override
    public CompletableFuture<Boolean> request(ClientMessage message) {
        record(message);
        EstimateAgents estimate = (EstimateAgents) message;
        // Agents that already serve the same request count as available to it.
        Integer requestId = estimate.requestId().id();
        return CompletableFuture.supplyAsync(() -> agents.stream()
            .anyMatch(agent -> (agent.heldBy == null || agent.heldBy.equals(requestId)) && agent.capabilities.containsAll(estimate.requirements())), thread);
    }

    public synchronized List<ClientMessage> received() {
        return new ArrayList<>(received);
    }

    /**
     * Waits until every message sent so far is handled.
     */
    public void awaitIdle() {
        CompletableFuture.runAsync(() -> { }, thread).join();
    }

    private synchronized void record(ClientMessage message) {
        received.add(message);
    }

    private void handle(ClientMessage message) {
        if (message instanceof AcquireAgents) {
            AcquireAgents acquire = (AcquireAgents) message;
            open.put(acquire.requestId().id(), acquire);
            stillWanted.put(acquire.requestId().id(), acquire.maxAgents());
        } else if (message instanceof ReleaseAgent) {
            ReleaseAgent release = (ReleaseAgent) message;
            agents.stream().filter(agent -> agent.id.equals(release.agentId())).forEach(agent -> agent.heldBy = null);
        } else if (message instanceof ReleaseAgents) {
            int requestId = ((ReleaseAgents) message).requestId();
            open.remove(requestId);
            agents.stream().filter(agent -> Integer.valueOf(requestId).equals(agent.heldBy)).forEach(agent -> agent.heldBy = null);
        } else if (message instanceof AbortAcquire) {
            open.remove(((AbortAcquire) message).requestId());
        }
        assignFreeAgents();
    }

    private void assignFreeAgents() {
        open.forEach((requestId, acquire) -> {
            for (Agent agent : agents) {
                if (stillWanted.get(requestId) > 0 && agent.heldBy == null && agent.capabilities.containsAll(acquire.requirements())) {
                    agent.heldBy = requestId;
                    stillWanted.merge(requestId, -1, Integer::sum);
                    registry.agentAssigned(AgentAssigned.create(requestId, agent.id, agent.name));
                }
            }
        });
    }
}
