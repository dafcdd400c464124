/*
 * Tests DefaultChangedCallback directly by calling its event methods with consumers that append
 * labels to a list, then comparing the list. The cases cover constructors given fewer than three
 * consumers and andThen's chaining.
 */
package com.fenritix.assetManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultChangedCallbackTest {
    private final Path path = Path.of("a.txt");
    private final List<String> calls = new ArrayList<>();

    @Test
    void anEventWhoseConsumerIsNullIsIgnored() {
        // Only the change consumer is given, so the create and delete calls must do nothing rather
        // than throw.
        var callback = new DefaultChangedCallback(p -> calls.add("changed"));

        callback.onFileCreated(path);
        callback.onFileDeleted(path);

        assertEquals(List.of(), calls);
    }

    @Test
    void andThenRunsTheGivenConsumerAfterTheCurrentOneAndLeavesNullEventsAsTheyWere() {
        var callback = new DefaultChangedCallback(p -> calls.add("a"), p -> calls.add("created"));

        // The change consumer becomes a then b; the null for creation keeps the existing one,
        // giving a, b, created.
        callback.andThen(p -> calls.add("b"), null, null);
        callback.onFileChanged(path);
        callback.onFileCreated(path);
        callback.onFileDeleted(path);

        assertEquals(List.of("a", "b", "created"), calls);
    }

    @Test
    void andThenOnAnEventWithoutConsumerSetsTheGivenOne() {
        var callback = new DefaultChangedCallback(null);

        // Deletion had no consumer, so the given one is set on its own.
        callback.andThen(null, null, p -> calls.add("deleted " + p));
        callback.onFileDeleted(path);

        assertEquals(List.of("deleted " + path), calls);
    }
}
