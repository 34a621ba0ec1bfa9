/* Stand-in for the log server's plug-in API: a raw message as an input received it. */
package org.graylog2.plugin.journal;

import java.util.ArrayList;
import java.util.List;

import org.graylog2.plugin.system.NodeId;

public class RawMessage {
    private final byte[] payload;
    private final List<SourceNode> sourceNodes = new ArrayList<>();

    /**
     * Only the payload is kept here, whereas the host's RawMessage also gives each new message its
     * own id and a receipt timestamp.
     */
    public RawMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public List<SourceNode> getSourceNodes() {
        return sourceNodes;
    }

    public void addSourceNode(String inputId, NodeId nodeId) {
        sourceNodes.add(new SourceNode(inputId, nodeId.toString()));
    }

    public static class SourceNode {
        public final String inputId;
        public final String nodeId;

        public SourceNode(String inputId, String nodeId) {
            this.inputId = inputId;
            this.nodeId = nodeId;
        }
    }
}
