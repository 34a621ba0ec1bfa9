package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * The event of the journaled outputs' rings: a log message on its way into the journal and out to
 * the sender.
 */
public class GraylogMessageEvent extends SenderEvent {
}
