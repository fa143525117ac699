/*
 * Turns a payload iterator and a parallel record iterator into event builder configurers, one per
 * payload. hasNext checks only the payloads, while next takes a record at once but pulls its
 * payload only inside configure, so each configurer must be configured once and in order for
 * payload and record to stay paired.
 */
package com.garletia.mule.runtime.module.batch.internal.commit;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.api.record.RecordELAdapter;

import java.util.Iterator;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurer;

public final class RecordAwareEventIterator<T> implements Iterator<EventBuilderConfigurer> {

  private final Iterator<T> delegate;
  private final Iterator<Record> recordsIterator;

  public RecordAwareEventIterator(Iterator<T> delegate, Iterator<Record> recordsIterator) {
    this.delegate = delegate;
    this.recordsIterator = recordsIterator;
  }

  @Override
  public EventBuilderConfigurer next() {
    Record next = recordsIterator.next();
    RecordELAdapter recordElAdapter = new RecordELAdapter(next);
    return new EventBuilderConfigurer() {

      @Override
      public void configure(CoreEvent.Builder builder) {
        builder
            .message(Message.of(delegate.next()))
            .addVariable("record", recordElAdapter);
        next.getAllVariables().forEach(builder::addVariable);
      }

      @Override
      public void eventCompleted() {
        // Writes changes made through the adapter during the event back into the record.
        next.updateWith(recordElAdapter);
      }
    };
  }

  @Override
  public boolean hasNext() {
    return delegate.hasNext();
  }
}
