/* Stand-in for the log server's plug-in API: a part the host stops on shutdown. */
package org.graylog2.system.shutdown;

public interface GracefulShutdownHook {
    void doGracefulShutdown() throws Exception;
}
