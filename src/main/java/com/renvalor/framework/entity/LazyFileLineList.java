package com.renvalor.framework.entity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Keeps only the starting byte offset of each line in memory. Each get or next reopens or rereads
 * the file and decodes that line, so the offsets stay as they were when the list was built.
 */
public class LazyFileLineList extends AbstractList<String> {

    private final File file;
    private final String charset;
    private long[] lineOffsets;
    private int size = 0;

    public LazyFileLineList(File file, String charset) throws IOException {
        this.file = file;
        // Default fallback encoding
        this.charset = (charset == null || charset.trim().isEmpty()) ? "UTF-8" : charset;
        indexFile();
    }

    /**
     * Performs a single scan to find byte offsets for all line start positions.
     * Uses a raw byte buffer so no character decoding happens while indexing.
     */
    private void indexFile() throws IOException {
        long fileSize = file.length();
        // Initial allocation based on an estimated line count
        int estimatedLines = (int) (fileSize / 128);
        // One slot per 128 bytes, clamped to 5000..20,000,000; a 1,048,576-byte file starts with
        // 8192 slots.
        int initialCapacity = Math.max(5000, Math.min(estimatedLines, 20_000_000));
        lineOffsets = new long[initialCapacity];

        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis)) {

            // Offset 0 is always recorded. An empty file therefore holds one empty line, and a
            // file ending in '\n' gets a trailing empty line whose offset equals the file length.
            long pos = 0;
            // First line always starts at byte 0
            lineOffsets[size++] = pos;

            byte[] buffer = new byte[65536];
            int bytesRead;
            // Only the byte 0x0A splits lines, so the charset must encode '\n' as that single
            // byte, as UTF-8 and other ASCII-compatible charsets do.
            while ((bytesRead = bis.read(buffer)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    // pos counts bytes consumed including this one, so after a '\n' it is the
                    // offset where the next line starts.
                    pos++;
                    // Compare against the raw newline byte
                    if (buffer[i] == '\n') {
                        // Grow array dynamically if needed
                        if (size == lineOffsets.length) {
                            // Grows by half, e.g. 5000 to 7500.
                            int newLength = lineOffsets.length + (lineOffsets.length >> 1);
                            lineOffsets = Arrays.copyOf(lineOffsets, newLength);
                        }
                        lineOffsets[size++] = pos;
                    }
                }
            }
        }

        // Trim the array down to the number of lines found
        lineOffsets = Arrays.copyOf(lineOffsets, size);
    }

    @Override
    public String get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long start = lineOffsets[index];
            // The end of this line matches the start of the next line's offset
            long end = (index == size - 1) ? file.length() : lineOffsets[index + 1];

            raf.seek(start);
            // A single line must stay under 2 GB to fit the int length.
            int len = (int) (end - start);
            byte[] bytes = new byte[len];
            raf.readFully(bytes);

            String line = new String(bytes, charset);

            // Strip out trailing line termination bytes left over by '\n' boundaries
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }
            // Runs after the '\n' strip so a "\r\n" ending loses both bytes.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            return line;
        } catch (IOException e) {
            // Wrap and propagate as a runtime exception
            throw new RuntimeException("Failed to read line randomly at index " + index, e);
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            private int currentIndex = 0;
            private RandomAccessFile raf = null;

            private void initRaf() {
                if (raf == null) {
                    try {
                        raf = new RandomAccessFile(file, "r");
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to initialize sequential disk reader", e);
                    }
                }
            }

            @Override
            public boolean hasNext() {
                // Each next closes its reader once the line is read, so an iteration left
                // before its end keeps no file open.
                boolean hasMore = currentIndex < size;
                if (!hasMore && raf != null) {
                    closeRaf();
                }
                return hasMore;
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                // The reader is opened for this line and closed once it is read, as get does, so
                // no file handle outlives the call.
                initRaf();

                try {
                    long start = lineOffsets[currentIndex];
                    long end = (currentIndex == size - 1) ? file.length() : lineOffsets[currentIndex + 1];

                    raf.seek(start);
                    int len = (int) (end - start);
                    byte[] bytes = new byte[len];
                    raf.readFully(bytes);
                    closeRaf();

                    // The index advances only after a full read; on IOException it stays and the
                    // reader is closed.
                    currentIndex++;

                    String line = new String(bytes, charset);
                    if (line.endsWith("\n")) line = line.substring(0, line.length() - 1);
                    if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);

                    return line;
                } catch (IOException e) {
                    closeRaf();
                    throw new RuntimeException("Error during sequential line iteration processing", e);
                }
            }

            private void closeRaf() {
                try {
                    if (raf != null) {
                        raf.close();
                        raf = null;
                    }
                } catch (IOException ignored) {}
            }
        };
    }
}
