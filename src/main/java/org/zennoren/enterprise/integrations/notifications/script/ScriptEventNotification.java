/*
 * Runs a script as an event notification. execute reads the ScriptEventNotificationConfig from the
 * context and serialises the event to JSON when asked to. It then passes the path, the arguments,
 * that text and the timeout to ScriptRunner.run, and failures from the run come back as
 * EventNotificationException.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;

import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;

/**
 * Runs the configured script for an event. With script_send_stdin the script reads the event as
 * JSON on its standard input.
 */
public class ScriptEventNotification implements EventNotification {
    public interface Factory extends EventNotification.Factory<ScriptEventNotification> {
        @Override
        ScriptEventNotification create();
    }

    private final ObjectMapper objectMapper;

    @Inject
    public ScriptEventNotification(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void execute(EventNotificationContext ctx) throws EventNotificationException {
        // The cast expects the context to carry this notification's own config type; any other
        // type throws ClassCastException.
        final ScriptEventNotificationConfig config = (ScriptEventNotificationConfig) ctx.notificationConfig();
        try {
            // Without script_send_stdin, null is passed, so ScriptRunner gives the script an input
            // file with no content. The timeout is in milliseconds.
            ScriptRunner.run(config.scriptPath(),
                    config.scriptArgs(),
                    config.scriptSendStdin() ? objectMapper.writeValueAsString(ctx.event()) : null,
                    config.scriptTimeout());
        } catch (IOException e) {
            // ScriptRunner reports a timeout or a non-zero exit as IOException, so its message,
            // including the script's output, becomes the notification error.
            throw new EventNotificationException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // before converting the exception.
            Thread.currentThread().interrupt();
            throw new EventNotificationException("Interrupted while running the script", e);
        }
    }
}
