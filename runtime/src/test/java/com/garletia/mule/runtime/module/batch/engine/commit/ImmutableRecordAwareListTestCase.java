/*
 * Builds an ImmutableRecordAwareList from the shared items and records, and checks that the
 * constructor rejects lists of different sizes with IllegalArgumentException.
 */
package com.garletia.mule.runtime.module.batch.engine.commit;

import com.garletia.mule.runtime.module.batch.internal.commit.ImmutableRecordAwareList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class ImmutableRecordAwareListTestCase extends BaseRecordWrapperAwareCollectionTestCase {

  private List<String> list;

  @Override
  public void before() {
    // The base setup runs first so that records is filled before the list is built from both.
    super.before();
    list = new ImmutableRecordAwareList<>(items, records);
  }

  @Test(expected = IllegalArgumentException.class)
  public void unmatchingSize() {
    // Leaves four items against three records.
    items.add("");
    new ImmutableRecordAwareList<>(items, records);
  }

}
