/* Stand-in for the log server's plug-in API: the cluster's nodes: here one node, the master. */
package org.graylog2.cluster;

import javax.inject.Inject;

import org.graylog2.plugin.system.NodeId;

public class NodeService {
    private final NodeId self;

    @Inject
    public NodeService(NodeId self) {
        this.self = self;
    }

    public Node byNodeId(NodeId nodeId) throws NodeNotFoundException {
        if (!self.toString().equals(nodeId.toString())) {
            throw new NodeNotFoundException("Node " + nodeId + " not found");
        }
        return new Node() {
            @Override
            public String getNodeId() {
                return self.toString();
            }

            @Override
            public boolean isMaster() {
                return true;
            }
        };
    }
}
