/* Stand-in for the log server's plug-in API: the disruptor exception handler that logs. */
package org.graylog2.shared.buffers;

import com.lmax.disruptor.ExceptionHandler;

import org.slf4j.Logger;

public class LoggingExceptionHandler implements ExceptionHandler<Object> {
    private final Logger logger;

    public LoggingExceptionHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void handleEventException(Throwable ex, long sequence, Object event) {
        logger.error("Unable to process event " + event + ", sequence " + sequence, ex);
    }

    @Override
    public void handleOnStartException(Throwable ex) {
        logger.error("Exception during onStart()", ex);
    }

    @Override
    public void handleOnShutdownException(Throwable ex) {
        logger.error("Exception during onShutdown()", ex);
    }
}
