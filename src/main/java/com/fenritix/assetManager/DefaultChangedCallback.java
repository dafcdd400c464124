/*
 * Adapts up to three path consumers to IChangedCallback, and any of them may be null, in which
 * case that event is ignored. The constructors fill the handlers from the left, and the setters
 * replace one handler. andThen appends new handlers after the existing ones, so both run in order.
 */
package com.fenritix.assetManager;

import java.nio.file.Path;
import java.util.function.Consumer;

public class DefaultChangedCallback implements IChangedCallback{

    private Consumer<Path> onFileChanged;
    private Consumer<Path> onFileCreated;
    private Consumer<Path> onFileDeleted;

    public DefaultChangedCallback(Consumer<Path> onFileChanged) {
        this.onFileChanged = onFileChanged;
    }

    public DefaultChangedCallback(Consumer<Path> onFileChanged, Consumer<Path> onFileCreated) {
        this.onFileChanged = onFileChanged;
        this.onFileCreated = onFileCreated;
    }

    public DefaultChangedCallback(Consumer<Path> onFileChanged, Consumer<Path> onFileCreated, Consumer<Path> onFileDeleted) {
        this.onFileChanged = onFileChanged;
        this.onFileCreated = onFileCreated;
        this.onFileDeleted = onFileDeleted;
    }

    public void setOnFileChanged(Consumer<Path> onFileChanged) {
        this.onFileChanged = onFileChanged;
    }

    public void setOnFileCreated(Consumer<Path> onFileCreated) {
        this.onFileCreated = onFileCreated;
    }

    public void setOnFileDeleted(Consumer<Path> onFileDeleted) {
        this.onFileDeleted = onFileDeleted;
    }

    @Override
    public void onFileChanged(Path path) {
        // A missing handler makes the event a no-op, so an instance built with the one-argument
        // constructor ignores creates and deletes.
        if(onFileChanged != null) onFileChanged.accept(path);
    }

    @Override
    public void onFileCreated(Path path) {
        if(onFileCreated != null) onFileCreated.accept(path);
    }

    @Override
    public void onFileDeleted(Path path) {
        if(onFileDeleted != null) onFileDeleted.accept(path);
    }

    /**
     * Chains each argument after the matching current handler; pass null to leave that event's
     * handler as it is.
     */
    public void andThen(Consumer<Path> onFileChanged, Consumer<Path> onFileCreated, Consumer<Path> onFileDeleted) {
        this.onFileChanged = andThen(this.onFileChanged, onFileChanged);
        this.onFileCreated = andThen(this.onFileCreated, onFileCreated);
        this.onFileDeleted = andThen(this.onFileDeleted, onFileDeleted);
    }

    /**
     * Null on either side leaves the other unchanged: an existing null plus a new c gives c, while
     * an existing a plus a new b runs a and then b.
     */
    private static Consumer<Path> andThen(Consumer<Path> first, Consumer<Path> then) {
        if(first == null) return then;
        if(then == null) return first;

        return first.andThen(then);
    }
}
