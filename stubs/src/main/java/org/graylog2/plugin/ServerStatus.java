/* Stand-in for the log server's plug-in API: the node's status. */
package org.graylog2.plugin;

import javax.inject.Inject;

import org.graylog2.plugin.system.NodeId;

public class ServerStatus {
    private final NodeId nodeId;

    @Inject
    public ServerStatus(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
