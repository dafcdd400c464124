/*
 * Runs a loop that blocks until a watch key is signalled, maps the key back to its folder through
 * AssetManager, and turns each create, modify or delete event into a call on AssetManager with the
 * resolved file path. The loop stops only when the watch service is closed, which
 * AssetManager.close does. Overflow events are dropped.
 */
package com.fenritix.assetManager;

import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchThread implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger(WatchThread.class);

    private final AssetManager assetManager;
    private final WatchService watchService;

    WatchThread(WatchService watchService, AssetManager assetManager) {
        this.watchService = watchService;
        this.assetManager = assetManager;
    }

    @Override
    public void run() {
        while(true) {
            final WatchKey watchKey;
            try {
                watchKey = watchService.take();
            } catch (ClosedWatchServiceException e) {
                break;
            } catch (InterruptedException e) {
                // An interrupt does not end the thread; it goes back to waiting, so closing the
                // service is the only way to stop it.
                continue;
            }

            final Path folder = assetManager.getFolder(watchKey);

            for (WatchEvent<?> pollEvent : watchKey.pollEvents()) {
                final WatchEvent.Kind<?> kind = pollEvent.kind();

                if(kind == StandardWatchEventKinds.OVERFLOW) continue;

                if(pollEvent.context() instanceof Path p) {
                    // The event context is a name relative to the watched folder; resolving it
                    // gives the absolute path that registeredFiles is keyed by.
                    final Path changedFile = folder.resolve(p);

                    if(kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        assetManager.onFileChange(changedFile);
                    } else if(kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        assetManager.onFileCreated(changedFile);
                    } else if(kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        assetManager.onFileDeleted(changedFile);
                    }
                } else {
                    LOGGER.warn("Unknown context type '{}': {}", pollEvent.context().getClass(), pollEvent.context());
                }
            }

            // Resetting re-arms the key; without it the folder would signal no further events.
            watchKey.reset();
        }
    }
}
