package com.fenritix.assetManager;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the folders of registered files and routes their events to each file's callback. Each
 * folder gets one watch key, shared by all registered files in it. Closing it stops the watch
 * thread.
 */
public class AssetManager implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetManager.class);

    private final WatchService watchService;
    private final HashMap<Path, WatchKey> folderToWatchKey = new HashMap<>();
    private final HashMap<WatchKey, Path> watchKeyToFolder = new HashMap<>();
    private final Thread watchThread;

    // Written by registerFile and read by the watch thread.
    private final ConcurrentHashMap<Path, IChangedCallback> registeredFiles = new ConcurrentHashMap<>();

    public AssetManager() throws IOException {
        this.watchService = FileSystems.getDefault().newWatchService();
        this.watchThread = new Thread(new WatchThread(watchService, this));
        watchThread.start();
    }

    public synchronized boolean registerFile(Path file, IChangedCallback changedCallback) {
        // A path that does not exist yet is not a directory, so a file can be registered before it
        // is created.
        if (Files.isDirectory(file)) return false;

        // Keys must be absolute to match the paths WatchThread builds from the watched folder plus
        // the event's file name.
        if (!file.isAbsolute())
        {
            file = file.toAbsolutePath();
        }

        LOGGER.trace("Registering file '{}'.", file);

        Path parent = file.getParent();
        LOGGER.trace("File is in folder '{}'.", parent);

        // Registers each folder with the watch service only once. A failed registration returns
        // null, which computeIfAbsent does not store, so a later call tries again.
        var watchKey = folderToWatchKey.computeIfAbsent(parent, this::createWatchKey);

        if (watchKey == null) return false;

        // Registering the same file again replaces its earlier callback.
        registeredFiles.put(file, changedCallback);

        return true;
    }

    private WatchKey createWatchKey(Path path) {
        try {
            final WatchKey watchKey = path.register(watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_CREATE
            );
            watchKeyToFolder.put(watchKey, path);
            return watchKey;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the folder this key was registered for, or null for an unknown key. Synchronized
     * with registerFile, so a new key's first event waits until its folder is stored.
     */
    synchronized Path getFolder(WatchKey watchKey) {
        return watchKeyToFolder.get(watchKey);
    }

    /**
     * Events for unregistered files in a watched folder are only logged.
     */
    void onFileChange(Path path) {
        LOGGER.info("'{}' changed.", path);

        if(registeredFiles.containsKey(path)) {
            registeredFiles.get(path).onFileChanged(path);
        }
    }

    void onFileCreated(Path path) {
        LOGGER.info("'{}' created.", path);
        if(registeredFiles.containsKey(path)) {
            registeredFiles.get(path).onFileCreated(path);
        }
    }

    void onFileDeleted(Path path) {
        LOGGER.info("'{}' deleted.", path);
        if(registeredFiles.containsKey(path)) {
            registeredFiles.get(path).onFileDeleted(path);
        }
    }

    /**
     * Closes the watch service, which ends the watch thread.
     */
    @Override
    public void close() throws IOException {
        watchService.close();
    }
}
