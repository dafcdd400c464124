/*
 * Tests AssetManager's file watching by registering files in a per-test temporary folder with
 * callbacks that turn each event into a "TAG KIND PATH" string on a shared blocking queue, then
 * changing the files on disk and waiting for the expected string. takeUntil waits up to five
 * seconds for each event, so a test tolerates extra events before the expected one and fails only
 * when the queue stays quiet that long. Each test gets a fresh manager from setup, and teardown
 * closes it.
 */
package com.fenritix.assetManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetManagerTest {
    @TempDir
    Path folder;

    private AssetManager assetManager;
    /**
     * Filled by the callbacks, possibly from a thread other than the test's, and drained by
     * takeUntil on the test thread; a blocking queue lets the test wait for events that arrive
     * late.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void createAssetManager() throws IOException {
        assetManager = new AssetManager();
    }

    @AfterEach
    void closeAssetManager() throws IOException {
        assetManager.close();
    }

    /** A callback that puts "TAG KIND PATH" on the queue for each event it receives. */
    private IChangedCallback recorder(String tag) {
        return new DefaultChangedCallback(
                path -> events.add(tag + " changed " + path),
                path -> events.add(tag + " created " + path),
                path -> events.add(tag + " deleted " + path)
        );
    }

    /** Takes events until the expected one arrives, and returns those taken before it. */
    private List<String> takeUntil(String expected) throws InterruptedException {
        List<String> before = new ArrayList<>();
        // A null poll means five seconds passed with no event and ends the loop. The update clause
        // adds an event only after the check has failed, so the matching event is not in the
        // result: with queue "a changed x", "b changed y" and expected "b changed y", the result
        // is ["a changed x"].
        for (String event; (event = events.poll(5, TimeUnit.SECONDS)) != null; before.add(event)) {
            if (event.equals(expected)) return before;
        }
        throw new AssertionError("No '" + expected + "' event; got " + before);
    }

    @Test
    void writingARegisteredFileCallsOnFileChanged() throws Exception {
        // The file already holds content before registration, so the later write is a
        // modification, not a creation.
        Path file = Files.writeString(folder.resolve("a.txt"), "old");
        assertTrue(assetManager.registerFile(file, recorder("a")));

        Files.writeString(file, "new");

        takeUntil("a changed " + file);
    }

    @Test
    void creatingAFileRegisteredBeforeItExistsCallsOnFileCreated() throws Exception {
        Path file = folder.resolve("a.txt");
        assertTrue(assetManager.registerFile(file, recorder("a")));

        Files.createFile(file);

        takeUntil("a created " + file);
    }

    @Test
    void deletingARegisteredFileCallsOnFileDeletedAndTheFolderKeepsReporting() throws Exception {
        Path file = Files.createFile(folder.resolve("a.txt"));
        assertTrue(assetManager.registerFile(file, recorder("a")));

        Files.delete(file);
        takeUntil("a deleted " + file);

        Files.createFile(file);
        takeUntil("a created " + file);
    }

    @Test
    void registerFileRefusesWhatItCannotWatchAndTriesAgainLater() throws Exception {
        // A folder and a file whose parent folder does not exist are both expected to be refused;
        // once the parent exists, the same registration is expected to succeed.
        assertFalse(assetManager.registerFile(folder, recorder("folder")));

        Path file = folder.resolve("missing").resolve("a.txt");
        assertFalse(assetManager.registerFile(file, recorder("a")));

        Files.createDirectory(file.getParent());
        assertTrue(assetManager.registerFile(file, recorder("a")));
        Files.createFile(file);

        takeUntil("a created " + file);
    }

    @Test
    void eventsReachOnlyTheCallbackOfTheirOwnFile() throws Exception {
        Path a = Files.createFile(folder.resolve("a.txt"));
        Path b = Files.createFile(folder.resolve("b.txt"));
        Path unregistered = Files.createFile(folder.resolve("unregistered.txt"));
        assertTrue(assetManager.registerFile(a, recorder("a")));
        assertTrue(assetManager.registerFile(b, recorder("b")));

        // The unregistered file is written first, so if it were reported, its event would sit
        // ahead of b's and fail the allMatch check below.
        Files.writeString(unregistered, "x");
        Files.writeString(a, "x");
        Files.writeString(b, "x");

        List<String> before = takeUntil("b changed " + b);
        assertTrue(before.contains("a changed " + a), before::toString);
        assertTrue(before.stream().allMatch(event -> event.equals("a changed " + a)), before::toString);
    }

    @Test
    void registeringAFileAgainReplacesItsCallback() throws Exception {
        Path file = Files.createFile(folder.resolve("a.txt"));
        assertTrue(assetManager.registerFile(file, recorder("first")));
        // A second registration of the same path still returns true; only the second callback may
        // then see events.
        assertTrue(assetManager.registerFile(file, recorder("second")));

        Files.writeString(file, "x");

        List<String> before = takeUntil("second changed " + file);
        assertTrue(before.stream().noneMatch(event -> event.startsWith("first")), before::toString);
    }

    @Test
    void aFileRegisteredByARelativePathGetsItsEventsUnderTheAbsolutePath() throws Exception {
        Path file = folder.resolve("a.txt");
        // The path is relative to the working directory, and the expected event uses its absolute
        // form, so events must arrive under absolute paths.
        Path relative = Path.of("").toAbsolutePath().relativize(file);
        assertTrue(assetManager.registerFile(relative, recorder("a")));

        Files.createFile(file);

        takeUntil("a created " + relative.toAbsolutePath());
    }

    @Test
    void registeringAFolderWhileItsFileIsWrittenKeepsTheWatchThreadRunning() throws Exception {
        // Twenty rounds, each registering a new file while another thread rewrites it 100 times;
        // the final creation must still be reported, which shows the watch thread survived the
        // races.
        for (int i = 0; i < 20; i++) {
            Path busy = Files.writeString(Files.createDirectory(folder.resolve("d" + i)).resolve("a.txt"), "0");
            Thread writer = new Thread(() -> {
                try {
                    for (int k = 0; k < 100; k++) Files.writeString(busy, "" + k);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            writer.start();
            // All consumers are null, which DefaultChangedCallback ignores, so these files add no
            // events to the queue.
            assertTrue(assetManager.registerFile(busy, new DefaultChangedCallback(null, null, null)));
            writer.join();
        }
        Path file = folder.resolve("a.txt");
        assertTrue(assetManager.registerFile(file, recorder("a")));

        Files.createFile(file);

        takeUntil("a created " + file);
    }

    @Test
    void closeEndsTheWatchThread() throws Exception {
        Path file = folder.resolve("a.txt");
        BlockingQueue<Thread> callbackThreads = new LinkedBlockingQueue<>();
        assertTrue(assetManager.registerFile(file,
                new DefaultChangedCallback(null, path -> callbackThreads.add(Thread.currentThread()), null)));
        Files.createFile(file);
        Thread watchThread = callbackThreads.poll(5, TimeUnit.SECONDS);
        assertNotNull(watchThread);

        // Teardown calls close a second time on this same manager after this test.
        assetManager.close();

        watchThread.join(5000);
        assertFalse(watchThread.isAlive());
    }
}
