package org.zennoren.enterprise.integrations.outputs.journaled.common.journal;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Append-only on-disk journal of one output. Entries (length-prefixed) sit in one segment file named
 * after its first offset; the last committed offset sits in the file "committed" beside it. Reading
 * starts after the committed offset, so entries journaled but not committed are read again after a
 * restart. Once everything is committed and the segment has grown past SEGMENT_ROLL_BYTES, a new
 * empty segment replaces it.
 */
public class StreamOutputJournal {
    private static final String COMMITTED_FILE = "committed";
    private static final String SEGMENT_SUFFIX = ".log";
    private static final long SEGMENT_ROLL_BYTES = 64L * 1024 * 1024;

    private final Path directory;
    private final List<Long> positions = new ArrayList<>();
    private RandomAccessFile segment;
    private long baseOffset;
    private long readOffset;
    private long committedOffset;

    public record Entry(long offset, byte[] payload) {
    }

    private StreamOutputJournal(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
        final Path committedFile = directory.resolve(COMMITTED_FILE);
        committedOffset = Files.exists(committedFile) ? Long.parseLong(Files.readString(committedFile).trim()) : -1;
        try (Stream<Path> files = Files.list(directory)) {
            final Optional<String> segmentName = files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(SEGMENT_SUFFIX)).findFirst();
            baseOffset = segmentName.map(name -> Long.parseLong(name.substring(0, name.length() - SEGMENT_SUFFIX.length())))
                    .orElse(committedOffset + 1);
        }
        openSegment();
        readOffset = Math.max(committedOffset + 1, baseOffset);
    }

    private void openSegment() throws IOException {
        segment = new RandomAccessFile(segmentFile().toFile(), "rw");
        long position = 0;
        while (position + Integer.BYTES <= segment.length()) {
            segment.seek(position);
            final long end = position + Integer.BYTES + segment.readInt();
            if (end > segment.length()) {
                break;
            }
            positions.add(position);
            position = end;
        }
        // A crash while appending leaves a partial last entry: drop it.
        segment.setLength(position);
    }

    private Path segmentFile() {
        return directory.resolve(baseOffset + SEGMENT_SUFFIX);
    }

    private long nextOffset() {
        return baseOffset + positions.size();
    }

    /**
     * Appends one entry and returns its offset.
     */
    public synchronized long write(byte[] payload) throws IOException {
        final long position = segment.length();
        segment.seek(position);
        segment.write(ByteBuffer.allocate(Integer.BYTES + payload.length).putInt(payload.length).put(payload).array());
        positions.add(position);
        return nextOffset() - 1;
    }

    /**
     * Returns up to maxEntries entries following the ones returned before (after a restart: the
     * first uncommitted one), oldest first; empty when there are none.
     */
    public synchronized List<Entry> read(int maxEntries) throws IOException {
        final List<Entry> entries = new ArrayList<>();
        while (entries.size() < maxEntries && readOffset < nextOffset()) {
            segment.seek(positions.get((int) (readOffset - baseOffset)));
            final byte[] payload = new byte[segment.readInt()];
            segment.readFully(payload);
            entries.add(new Entry(readOffset++, payload));
        }
        return entries;
    }

    /**
     * Records that every entry up to and including offset has been handled.
     */
    public synchronized void markJournalOffsetCommitted(long offset) {
        if (offset <= committedOffset) {
            return;
        }
        committedOffset = offset;
        try {
            final Path temporary = directory.resolve(COMMITTED_FILE + ".tmp");
            Files.writeString(temporary, Long.toString(offset));
            Files.move(temporary, directory.resolve(COMMITTED_FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (offset == nextOffset() - 1 && segment.length() > SEGMENT_ROLL_BYTES) {
                segment.close();
                Files.delete(segmentFile());
                positions.clear();
                baseOffset = offset + 1;
                openSegment();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void close() {
        try {
            segment.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Factory {
        /**
         * Opens (or creates) the journal kept in the given directory.
         */
        public StreamOutputJournal create(Path directory) throws IOException {
            return new StreamOutputJournal(directory);
        }
    }
}
