/*
 * Presents a list of payloads as an ordinary list while keeping an equally sized list of batch
 * records beside it. Callers can then build one event per payload, with its record attached,
 * through RecordAwareEventIterator.
 */
package com.garletia.mule.runtime.module.batch.internal.commit;

import com.google.common.collect.ForwardingList;
import com.garletia.mule.runtime.module.batch.api.record.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurer;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurerList;
import org.mule.runtime.core.internal.routing.split.Copiable;

public class ImmutableRecordAwareList<T> extends ForwardingList<T> implements Copiable<ImmutableRecordAwareList>,
    EventBuilderConfigurerList<T> {

  private final List<T> delegate;
  private final List<Record> records;

  public ImmutableRecordAwareList(List<T> delegate, List<Record> blockRecords) {
    // Payloads and records are paired by position, so 3 payloads with 2 records are rejected here.
    Preconditions.checkArgument(delegate.size() == blockRecords.size(), "lists size do not match");
    this.delegate = delegate;
    this.records = blockRecords;
  }

  @Override
  protected List<T> delegate() {
    return delegate;
  }

  @Override
  public Iterator<T> iterator() {
    return delegate.iterator();
  }

  @Override
  public Iterator<EventBuilderConfigurer> eventBuilderConfigurerIterator() {
    return new RecordAwareEventIterator<>(delegate.iterator(), records.iterator());
  }

  @Override
  public ImmutableRecordAwareList copy() {
    // Both lists are copied into new ArrayLists, so the copy's pairing is independent of later
    // changes to the original lists, while the elements are shared.
    return new ImmutableRecordAwareList<>(new ArrayList<>(delegate), new ArrayList<>(records));
  }
}
