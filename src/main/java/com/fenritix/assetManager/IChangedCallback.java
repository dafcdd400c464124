/*
 * Receives modify, create and delete events for one file, with its absolute path.
 */
package com.fenritix.assetManager;

import java.nio.file.Path;

public interface IChangedCallback {
    void onFileChanged(Path path);
    void onFileCreated(Path path);
    void onFileDeleted(Path path);
}
