/* Stand-in for the log server's plug-in API: the error of an unknown node. */
package org.graylog2.cluster;

public class NodeNotFoundException extends Exception {
    public NodeNotFoundException(String message) {
        super(message);
    }
}
