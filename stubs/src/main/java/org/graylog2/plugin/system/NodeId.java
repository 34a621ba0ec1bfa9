/* Stand-in for the log server's plug-in API: the node's id. */
package org.graylog2.plugin.system;

public class NodeId {
    private final String id;

    public NodeId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
