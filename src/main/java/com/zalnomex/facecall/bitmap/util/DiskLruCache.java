package com.zalnomex.facecall.bitmap.util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A cache of files in one directory, bounded in total size. Each entry has a key and a fixed
 * number of values; value n of an entry is the file "key.n". When the total size passes the
 * maximum, the least recently used entries are removed.
 *
 * The file "journal" lists the written entries, so a cache opened again on the same directory
 * finds them. It starts with a header (a magic line, the journal version, the app version, the
 * value count and a blank line), followed by "CLEAN key length..." for each written entry and
 * "REMOVE key" for each removed one. It is rewritten in full on open, and appended to after that.
 * A journal written for another app version or value count is dropped with all its entries.
 *
 * An edit writes to "key.n.tmp" files, which commit renames to the values.
 */
public final class DiskLruCache implements Closeable {
    private static final String JOURNAL_FILE = "journal";
    private static final String MAGIC = "com.zalnomex.facecall.DiskLruCache";
    private static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String REMOVE = "REMOVE";

    private final File directory;
    private final File journalFile;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;
    private Writer journalWriter;
    /** The entries in access order, least recently used first. */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in the directory, creating it if needed, and reads back the entries its
     * journal lists. A journal that cannot be read, or one of another app version or value count,
     * empties the directory.
     *
     * @param directory a writable directory used by this cache only
     * @param appVersion the version of the data; a change drops the stored entries
     * @param valueCount the number of values per entry
     * @param maxSize the largest number of bytes the cache keeps
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
            } catch (IOException e) {
                cache.lruEntries.clear();
                cache.size = 0;
                deleteContents(directory);
            }
        }
        directory.mkdirs();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // An edit that was never committed or aborted leaves its temporary files behind
                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(journalFile), 8192);
        try {
            if (!MAGIC.equals(readAsciiLine(in)) || !VERSION.equals(readAsciiLine(in))
                    || !Integer.toString(appVersion).equals(readAsciiLine(in))
                    || !Integer.toString(valueCount).equals(readAsciiLine(in))
                    || !"".equals(readAsciiLine(in))) {
                throw new IOException("unexpected journal header");
            }
            while (true) {
                String line;
                try {
                    line = readAsciiLine(in);
                } catch (EOFException e) {
                    // the end of the journal, or a last line cut short by a crash
                    break;
                }
                String[] parts = line.split(" ");
                if (parts.length == 2 && REMOVE.equals(parts[0])) {
                    Entry entry = lruEntries.remove(parts[1]);
                    if (entry != null) {
                        size -= entry.totalLength();
                    }
                } else if (parts.length == 2 + valueCount && CLEAN.equals(parts[0])) {
                    Entry entry = lruEntries.get(parts[1]);
                    if (entry == null) {
                        entry = new Entry(parts[1]);
                        lruEntries.put(parts[1], entry);
                    }
                    size -= entry.totalLength();
                    for (int i = 0; i < valueCount; i++) {
                        entry.lengths[i] = Long.parseLong(parts[2 + i]);
                    }
                    size += entry.totalLength();
                    entry.readable = true;
                } else {
                    throw new IOException("unexpected journal line: " + line);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("unexpected journal length", e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes a journal holding only the readable entries, then appends to it.
     */
    private void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        File journalTmp = new File(directory, JOURNAL_FILE + ".tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(journalTmp), StandardCharsets.US_ASCII), 8192);
        try {
            writer.write(MAGIC + "\n" + VERSION + "\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                if (entry.readable) {
                    writer.write(CLEAN + " " + entry.key + entry.getLengths() + "\n");
                }
            }
        } finally {
            writer.close();
        }
        if (!journalTmp.renameTo(journalFile)) {
            throw new IOException("failed to rename " + journalTmp);
        }
        journalWriter = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(journalFile, true), StandardCharsets.US_ASCII), 8192);
    }

    private void appendToJournal(String line) throws IOException {
        journalWriter.write(line + "\n");
        journalWriter.flush();
    }

    /**
     * Returns a snapshot of the entry, or null if it does not exist or was never committed. The
     * value streams are opened at once, so they stay readable if the entry changes afterwards.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        FileInputStream[] ins = new FileInputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // a value file was deleted behind the cache's back
            for (FileInputStream in : ins) {
                closeQuietly(in);
            }
            return null;
        }
        return new Snapshot(ins);
    }

    /**
     * Returns an editor for the entry, or null if another edit of it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        entry.currentEditor = new Editor(entry);
        return entry.currentEditor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        checkNotClosed();
        Entry entry = editor.entry;
        if (success && !entry.readable) {
            // a new entry must have every value
            for (int i = 0; i < valueCount; i++) {
                if (!entry.getDirtyFile(i).exists()) {
                    success = false;
                }
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success && dirty.exists()) {
                File clean = entry.getCleanFile(i);
                if (!dirty.renameTo(clean)) {
                    throw new IOException("failed to rename " + dirty);
                }
                size += clean.length() - entry.lengths[i];
                entry.lengths[i] = clean.length();
            } else {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        if (success) {
            entry.readable = true;
            appendToJournal(CLEAN + " " + entry.key + entry.getLengths());
        } else if (!entry.readable) {
            lruEntries.remove(entry.key);
        }
        trimToSize();
    }

    private boolean remove(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            entry.getCleanFile(i).delete();
        }
        size -= entry.totalLength();
        lruEntries.remove(key);
        appendToJournal(REMOVE + " " + key);
        return true;
    }

    private void trimToSize() throws IOException {
        for (Entry entry : new ArrayList<Entry>(lruEntries.values())) {
            if (size <= maxSize) {
                break;
            }
            remove(entry.key);
        }
    }

    /** Returns true once the cache has been closed. */
    public synchronized boolean isClosed() {
        return journalWriter == null;
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    /** Removes entries beyond the size limit and writes the journal out. */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        journalWriter.flush();
    }

    /** Closes the cache, dropping the edits in progress. The stored entries are kept. */
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        for (Entry entry : lruEntries.values()) {
            if (entry.currentEditor != null) {
                for (int i = 0; i < valueCount; i++) {
                    entry.getDirtyFile(i).delete();
                }
                entry.currentEditor = null;
            }
        }
        journalWriter.close();
        journalWriter = null;
    }

    /** Closes the cache and deletes every file in its directory. */
    public void delete() throws IOException {
        close();
        deleteContents(directory);
    }

    /**
     * Deletes the entries whose value files are named ("key.n", as ImageFetcher records them),
     * then closes the cache. Names of entries that no longer exist are skipped. The cache must be
     * opened again to be used.
     */
    public synchronized void delete(Collection<String> fileNames) throws IOException {
        checkNotClosed();
        for (String fileName : fileNames) {
            final int dot = fileName.lastIndexOf('.');
            remove(dot < 0 ? fileName : fileName.substring(0, dot));
        }
        close();
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete " + file);
            }
        }
    }

    /**
     * Reads one line of ASCII text and returns it without its "\n" or "\r\n" ending.
     *
     * @throws EOFException when the stream ends before the end of a line
     */
    public static String readAsciiLine(InputStream in) throws IOException {
        StringBuilder result = new StringBuilder(80);
        while (true) {
            int c = in.read();
            if (c == -1) {
                throw new EOFException();
            } else if (c == '\n') {
                break;
            }
            result.append((char) c);
        }
        final int length = result.length();
        if (length > 0 && result.charAt(length - 1) == '\r') {
            result.setLength(length - 1);
        }
        return result.toString();
    }

    /** Closes the closeable, if not null, ignoring any IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The values of an entry at the time it was read.
     */
    public final class Snapshot implements Closeable {
        private final FileInputStream[] ins;

        private Snapshot(FileInputStream[] ins) {
            this.ins = ins;
        }

        /** Returns the open stream of value index; the caller closes it. */
        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (FileInputStream in : ins) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Writes the values of an entry. Nothing is visible to readers until commit.
     */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /** Returns a new stream that writes value index; the caller closes it before commit. */
        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(entry.getDirtyFile(index));
        }

        /** Publishes the written values. A new entry without every value is dropped instead. */
        public void commit() throws IOException {
            completeEdit(this, true);
        }

        /** Drops the written values; the entry keeps its earlier ones. */
        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String key;
        private final long[] lengths;
        /** True once the entry has been committed. */
        private boolean readable;
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        private String getLengths() {
            StringBuilder result = new StringBuilder();
            for (long length : lengths) {
                result.append(' ').append(length);
            }
            return result.toString();
        }

        private long totalLength() {
            long total = 0;
            for (long length : lengths) {
                total += length;
            }
            return total;
        }

        private File getCleanFile(int i) {
            return new File(directory, key + "." + i);
        }

        private File getDirtyFile(int i) {
            return new File(directory, key + "." + i + ".tmp");
        }
    }
}
