/*
 * Runs a Parallellizer over the numbers 0 to 99, counts how often each is handed to the worker,
 * and checks that a second run is refused.
 */
package com.cylevia.parsers.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class ParallellizerTest {

    @Test
    public void everyItemIsWorkedOnceAndOnlyOneRunIsAllowed() {
        // An atomic array, because items may be worked on by several threads at once.
        final AtomicIntegerArray counts = new AtomicIntegerArray(100);
        List<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < 100; i++) {
            items.add(i);
        }
        // The worker returns true for every item, since each count is at least 1 after its
        // increment.
        Parallellizer<Integer> p = new Parallellizer<Integer>(items, item -> counts.incrementAndGet(item) > 0);
        p.work();
        for (int i = 0; i < 100; i++) {
            assertEquals(1, counts.get(i));
        }
        try {
            // work may run only once per instance; the second call throws a RuntimeException with
            // this message.
            p.work();
            fail("second run");
        } catch (RuntimeException expected) {
            assertEquals("Parallellizer has already run", expected.getMessage());
        }
    }
}
