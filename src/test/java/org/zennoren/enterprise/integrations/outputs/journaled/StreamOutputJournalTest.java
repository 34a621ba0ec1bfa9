/*
 * Checks that a journal reopened from the same directory returns only the entries after the
 * committed offset and keeps numbering on. Offsets start at 0, so a, b and c get 0, 1 and 2.
 * Committing 1 leaves only c, at offset 2, and the next write, d, gets 3.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StreamOutputJournalTest {
    @TempDir
    Path dir;

    @Test
    void readsOnlyUncommittedEntriesAfterReopening() throws Exception {
        final StreamOutputJournal journal = new StreamOutputJournal.Factory().create(dir);
        for (String text : List.of("a", "b", "c")) {
            journal.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(3, journal.read(10).size());
        // Reading all three did not commit them; only this call does, which is why c still comes
        // back after reopening.
        journal.markJournalOffsetCommitted(1);
        journal.close();

        final StreamOutputJournal reopened = new StreamOutputJournal.Factory().create(dir);
        final List<StreamOutputJournal.Entry> entries = reopened.read(10);
        assertEquals(1, entries.size());
        assertEquals(2, entries.get(0).offset());
        assertEquals("c", new String(entries.get(0).payload(), StandardCharsets.UTF_8));
        assertEquals(3, reopened.write(new byte[]{'d'}));
        reopened.close();
    }
}
