package com.torronix.enterprise.testdistribution.broker.protocol.model;

/**
 * A capability that an agent must have to run a build's tests, for example "os=linux".
 */
public final class BuildRequirement {

    private final String value;

    private BuildRequirement(String value) {
        this.value = value;
    }

    public static BuildRequirement of(String value) {
        return new BuildRequirement(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BuildRequirement && value.equals(((BuildRequirement) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
