/*
 * Wraps plain Java data in Mule streaming providers: a byte array becomes a cursor stream
 * provider, and a list becomes an in-memory cursor iterator provider. That provider is fed by a
 * ConsumerStreamingIterator that pulls from the inner consumer, which adapts the list's iterator
 * to Mule's Consumer interface.
 */
package com.garletia.mule.debugger.test;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.core.api.streaming.iterator.Consumer;
import org.mule.runtime.core.api.streaming.iterator.ConsumerStreamingIterator;
import org.mule.runtime.core.api.streaming.iterator.StreamingIterator;
import org.mule.runtime.core.api.streaming.object.InMemoryCursorIteratorConfig;
import org.mule.runtime.core.internal.streaming.bytes.ByteArrayCursorStreamProvider;
import org.mule.runtime.core.internal.streaming.object.InMemoryCursorIteratorProvider;

public class RuntimeUtils {

    /**
     * A non-static inner class, so each instance is tied to an enclosing RuntimeUtils object. The
     * size is captured at construction and does not follow later changes to the collection.
     */
    private class TestConsumer<T> implements Consumer<T> {

        private final Iterator<T> delegate;
        private final int size;

        private TestConsumer(Collection<T> collection) {
            delegate = collection.iterator();
            size = collection.size();
        }

        @Override
        public T consume() {
            // Calling past the end throws NoSuchElementException from the underlying iterator;
            // isConsumed tells callers when to stop.
            return delegate.next();
        }

        @Override
        public boolean isConsumed() {
            return !delegate.hasNext();
        }

        @Override
        public void close() {

        }

        @Override
        public int getSize() {
            return size;
        }
    }

    public CursorStreamProvider createCursorStreamProvider(byte[] content) {
        return new ByteArrayCursorStreamProvider(content);
    }

    public CursorIteratorProvider createIteratorProvider(List<Object> data) {
        return new InMemoryCursorIteratorProvider(toStreamingIterator(data), InMemoryCursorIteratorConfig.getDefault());
    }

    private <T> StreamingIterator<T> toStreamingIterator(List<T> data) {

        return (StreamingIterator) new ConsumerStreamingIterator(new TestConsumer<>(data));
    }
}
