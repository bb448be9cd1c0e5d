/*
 * Value type for a Maven artifact's groupId, artifactId and version, set once in the constructor
 * and compared on all three, so equal coordinates act as the same map key or set member.
 */
package com.ibm.ta.jam.utils;

import java.util.Objects;

/**
 * The Maven coordinates of an artifact.
 */
public class MavenCoords {
    private final String groupId;
    private final String artifactId;
    private final String version;

    public MavenCoords(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The coordinates as groupId:artifactId:version.
     */
    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof MavenCoords)) {
            return false;
        }
        MavenCoords other = (MavenCoords) obj;
        // Objects.equals lets null fields match each other; hashCode hashes the same three fields
        // so the two stay consistent.
        return Objects.equals(groupId, other.groupId) && Objects.equals(artifactId, other.artifactId)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version);
    }
}
