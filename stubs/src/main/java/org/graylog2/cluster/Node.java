/* Stand-in for the log server's plug-in API: a node of the cluster. */
package org.graylog2.cluster;

public interface Node {
    String getNodeId();

    boolean isMaster();
}
