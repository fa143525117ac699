/*
 * Shared fixture for record-aware collection tests: a mutable list of three names and, filled
 * before each test, one Record wrapping each name in the same order, so both lists start with
 * equal sizes.
 */
package com.garletia.mule.runtime.module.batch.engine.commit;

import static java.util.Arrays.asList;
import static org.mule.runtime.api.metadata.TypedValue.of;

import com.garletia.mule.runtime.module.batch.api.record.Record;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.tck.junit4.AbstractMuleTestCase;

@RunWith(MockitoJUnitRunner.class)
public abstract class BaseRecordWrapperAwareCollectionTestCase extends AbstractMuleTestCase {

  @Mock
  protected CoreEvent event;

  /**
   * Copied into a LinkedList because the fixed-size asList view would reject an add made by a
   * subclass.
   */
  protected final List<String> items = new LinkedList<>(asList("Apple", "Banana", "Kiwi"));

  protected final List<Record> records = new ArrayList<>();

  @Before
  public void before() {
    for (String item : items) {
      records.add(new Record(of(item)));
    }
  }
}
