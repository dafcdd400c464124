package com.fenritix.assetManager.example;

import java.io.IOException;
import java.nio.file.Path;

import com.fenritix.assetManager.AssetManager;
import com.fenritix.assetManager.DefaultChangedCallback;

/**
 * Watches each file named on the command line and prints its changes until stopped with Ctrl-C.
 */
public class WatchFiles {
    public static void main(String[] args) throws IOException {
        AssetManager assetManager = new AssetManager();

        for (String arg : args) {
            var callback = new DefaultChangedCallback(
                    path -> System.out.println("changed " + path),
                    path -> System.out.println("created " + path),
                    path -> System.out.println("deleted " + path)
            );
            boolean registered = assetManager.registerFile(Path.of(arg), callback);
            System.out.println((registered ? "watching " : "not registered ") + arg);
        }
        // The manager's watch thread keeps the program running after main returns.
    }
}
