/*
 * Tests DefaultSizeLimitedQueue with a limit of 2 and the circular strategy, over an ArrayDeque
 * the test can read directly. add returns true, and retrieve and peek return an Optional that is
 * empty when nothing is queued. Adding past the limit evicts the oldest element and still reports
 * success. clear also empties the backing deque.
 */
package com.garletia.mule.runtime.gw.test.queue;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.runtime.gw.queue.CircularQueueStrategy;
import com.garletia.mule.runtime.gw.queue.DefaultSizeLimitedQueue;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class SizeLimitedQueueTestCase extends AbstractMuleTestCase {

    private static final String ELEMENT = "element";
    private static final String ELEMENT_2 = "element2";
    private static final String ELEMENT_3 = "element3";
    private SizeLimitedQueue<String> queue;
    private Queue<String> implementationQueue;

    @Before
    public void setUp() throws IOException {
        this.implementationQueue = new ArrayDeque<>();
        // The argument order here is (queue, strategy, limit), unlike the partitioned queue's
        // constructor, which takes its limits before the strategy.
        this.queue = new DefaultSizeLimitedQueue(implementationQueue, new CircularQueueStrategy(), 2);
    }

    @Test
    public void addReturnsTrue() {
        boolean added = queue.add(ELEMENT);

        assertTrue(added);
        assertThat(queue.size(), is(1));
        assertThat(implementationQueue.peek(), is(ELEMENT));
    }

    @Test
    public void retrieveReturnsTheElement() {
        queue.add(ELEMENT);

        Optional<String> retrievedElement = queue.retrieve();

        assertThat(queue.size(), is(0));
        assertTrue(retrievedElement.isPresent());
        assertThat(retrievedElement.get(), is(ELEMENT));
    }

    @Test
    public void addMoreThanTotalLimitDiscardsOldestOne() {
        queue.add(ELEMENT);
        queue.add(ELEMENT_2);

        // ELEMENT and ELEMENT_2 fill the limit of 2, so ELEMENT_3 pushes out ELEMENT, leaving
        // ELEMENT_2 then ELEMENT_3 from head to tail.
        boolean added = queue.add(ELEMENT_3);

        // An add that evicts still returns true, so the return value does not signal that anything
        // was discarded.
        assertTrue(added);
        assertThat(queue.size(), is(2));
        assertThat(implementationQueue, hasSize(2));
        // Polling the backing deque removes elements without going through the wrapper, which is
        // only done as the last step of the test.
        assertThat(implementationQueue.poll(), is(ELEMENT_2));
        assertThat(implementationQueue.poll(), is(ELEMENT_3));
    }

    @Test
    public void peekDoesNotRemoveTheReturnedElement() {
        queue.add(ELEMENT);

        Optional<String> peekedElement = queue.peek();

        assertTrue(peekedElement.isPresent());
        assertThat(peekedElement.get(), is(ELEMENT));
        assertThat(queue.size(), is(1));
        // The element is still at the head of the backing deque, so peek neither removes nor
        // reorders it.
        assertThat(implementationQueue.peek(), is(ELEMENT));
    }

    @Test
    public void retrieveEmpty() {
        // Retrieving from an empty queue gives an empty Optional rather than throwing, and leaves
        // the size at 0.
        assertFalse(queue.retrieve().isPresent());
        assertThat(queue.size(), is(0));
    }

    @Test
    public void isEmptyReturnsTrueWhenEmpty() {
        assertTrue(queue.isEmpty());
    }

    @Test
    public void isEmptyReturnsFalseWhenNotEmpty() {
        queue.add(ELEMENT);

        assertFalse(queue.isEmpty());
    }

    @Test
    public void clearRemovesAllElements() {
        queue.add(ELEMENT);
        queue.add(ELEMENT_2);
        queue.clear();

        assertThat(queue.size(), is(0));
        assertThat(implementationQueue, hasSize(0));
    }
}
