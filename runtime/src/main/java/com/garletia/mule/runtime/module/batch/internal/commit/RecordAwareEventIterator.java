package com.garletia.mule.runtime.module.batch.internal.commit;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.api.record.RecordELAdapter;

import java.util.Iterator;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurer;

/**
 * An {@link Iterator} that maps each element of a delegate {@link Iterator} into an {@link EventBuilderConfigurer} that sets a
 * variable called "record" on the {@link CoreEvent.Builder} based on the matching {@link Record} from the records iterator.
 *
 * @param <T> the type of the elements of the delegate iterator
 */
public final class RecordAwareEventIterator<T> implements Iterator<EventBuilderConfigurer> {

  /**
   * Elements are consumed lazily, one per configured event, so this iterator and the records
   * iterator advance in step only if every returned configurer is configured exactly once.
   */
  private final Iterator<T> delegate;
  private final Iterator<Record> recordsIterator;

  public RecordAwareEventIterator(Iterator<T> delegate, Iterator<Record> recordsIterator) {
    this.delegate = delegate;
    this.recordsIterator = recordsIterator;
  }

  @Override
  public EventBuilderConfigurer next() {
    // The record is taken eagerly here, while the delegate element is taken only in configure;
    // hasNext checks the delegate alone, so the records iterator must hold at least as many
    // elements.
    final Record next = recordsIterator.next();
    final RecordELAdapter recordElAdapter = new RecordELAdapter(next);

    return new EventBuilderConfigurer() {

      @Override
      public void configure(CoreEvent.Builder builder) {
        // The message is built from the next delegate element, paired with the record already
        // taken in next.
        builder.message(Message.of(delegate.next()))
            .addVariable("record", recordElAdapter);
        // Record variables are added after "record", so a record variable with that same name
        // replaces the adapter on the builder.
        next.getAllVariables().forEach(builder::addVariable);
      }

      @Override
      public void eventCompleted() {
        // Changes made through the adapter during processing are written back to the record only
        // once the event completes.
        next.updateWith(recordElAdapter);
      }
    };
  }

  @Override
  public boolean hasNext() {
    return delegate.hasNext();
  }
}
