/*
 * Exercises SizeLimitedPartitionedQueue over an ArrayDeque that the test also inspects directly,
 * with elements grouped by groupId. The tests check the wrapper's size, the backing deque and,
 * through Inspector, the number of entries in the private "partitions" map. From the cases shown,
 * retrieval follows overall insertion order across partitions, and a drained partition is removed
 * from the map. An add to a full partition is dropped while the older elements stay. clear empties
 * the deque and every partition.
 */
package com.garletia.mule.runtime.gw.test.queue;

import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.mule.runtime.gw.queue.CircularQueueStrategy;
import com.garletia.mule.runtime.gw.queue.SizeLimitedPartitionedQueue;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class SizeLimitedPartitionedQueueTestCase extends AbstractMuleTestCase {

    /**
     * Three groups, "1", "2" and "3"; the names only tell elements of the same group apart.
     */
    private static final TestElement ELEMENT_1_1 = new TestElement("1", "name");
    private static final TestElement ELEMENT_1_2 = new TestElement("1", "anotherName");
    private static final TestElement ELEMENT_1_3 = new TestElement("1", "thirdName");
    private static final TestElement ELEMENT_2_1 = new TestElement("2", "name");
    private static final TestElement ELEMENT_3_1 = new TestElement("3", "name");
    private static final TestElement ELEMENT_3_2 = new TestElement("3", "anotherName");
    private static final TestElement ELEMENT_3_3 = new TestElement("3", "thirdName");

    private SizeLimitedPartitionedQueue<TestElement> queue;
    private Queue<TestElement> implementationQueue;

    @Before
    public void setUp() throws IOException {
        this.implementationQueue = new ArrayDeque<>();
        Function<TestElement, String> partitioner = TestElement::getGroupId;
        // The partition-limit test shows that 2 is the per-partition limit, and the queue-limit
        // tests show that 5 is the total limit.
        this.queue = new SizeLimitedPartitionedQueue<>(implementationQueue, 5, 2, partitioner, new CircularQueueStrategy());
    }

    @Test
    public void addElement() {
        boolean added = queue.add(ELEMENT_1_1);

        assertThat(added, is(true));
        assertThat(queue.size(), is(1));
        assertThat(queue.isEmpty(), is(false));
        assertThat(implementationQueue, hasSize(1));
        assertThat(implementationQueue.peek(), is(ELEMENT_1_1));
    }

    @Test
    public void retrieveElement() {
        queue.add(ELEMENT_1_1);

        Optional<TestElement> element = queue.retrieve();

        assertThat(element.isPresent(), is(true));
        assertThat(element, is(Optional.of(ELEMENT_1_1)));
        assertThat(queue.isEmpty(), is(true));
        assertThat(implementationQueue, is(empty()));
    }

    @Test
    public void addToDifferentPartitions() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_2_1);

        assertThat(queue.size(), is(2));
        assertThat(implementationQueue, hasSize(2));
        // Each distinct groupId gets its own entry in the partitions map.
        assertThat(partitionCount(), is(2));
    }

    @Test
    public void addToSamePartition() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_1_2);

        assertThat(queue.size(), is(2));
        assertThat(implementationQueue, hasSize(2));
        assertThat(partitionCount(), is(1));
    }

    @Test
    public void sizeCountsEveryPartition() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_1_2);
        queue.add(ELEMENT_2_1);
        queue.add(ELEMENT_3_1);

        int size = queue.size();

        // Four elements spread over three partitions, showing size totals all partitions rather
        // than reporting one.
        assertThat(size, is(4));
    }

    @Test
    public void retrieveKeepsOrderBetweenPartitions() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_2_1);
        queue.add(ELEMENT_1_2);

        // The order is 1_1, 2_1, 1_2, the order of the adds, not grouped by partition.
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_2_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_2)));
        assertThat(implementationQueue, is(empty()));
    }

    @Test
    public void retrieveEmpty() {
        Optional<TestElement> empty = queue.retrieve();

        assertThat(empty.isPresent(), is(false));
    }

    @Test
    public void retrieveRemovesEmptyPartition() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_2_1);

        queue.retrieve();
        queue.retrieve();

        // Both partitions held one element each, so after two retrieves the map has no entries
        // left.
        assertThat(partitionCount(), is(0));
    }


    @Test
    public void partitionLimitIsHonored() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_1_2);

        // Group "1" already holds 2 elements, its limit, so this third one is refused and the
        // first two remain.
        queue.add(ELEMENT_1_3);

        assertThat(queue.size(), is(2));
        assertThat(implementationQueue.size(), is(2));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_2)));
    }

    @Test
    public void partitionAndQueueLimitIsHonored() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_1_2);

        queue.add(ELEMENT_1_3);

        queue.add(ELEMENT_2_1);

        queue.add(ELEMENT_3_1);
        queue.add(ELEMENT_3_2);

        // Trace: 1_3 is refused by the partition limit, and the five kept elements reach the total
        // of 5; 3_3 exceeds both the limit for group "3" and the total, so it is not kept.
        queue.add(ELEMENT_3_3);

        assertThat(queue.size(), is(5));
        assertThat(implementationQueue.size(), is(5));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_2)));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_2_1)));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_3_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_3_2)));
    }

    @Test
    public void queueLimitIsHonored() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_1_2);

        queue.add(ELEMENT_1_3);

        queue.add(ELEMENT_2_1);

        // Six adds with one refused by the partition limit leave exactly five elements, equal to
        // the total limit, and all five come back in insertion order.
        queue.add(ELEMENT_3_1);

        queue.add(ELEMENT_3_2);

        assertThat(queue.size(), is(5));
        assertThat(implementationQueue.size(), is(5));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_1_2)));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_2_1)));

        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_3_1)));
        assertThat(queue.retrieve(), is(Optional.of(ELEMENT_3_2)));
    }

    @Test
    public void clearClearsEveryPartition() {
        queue.add(ELEMENT_1_1);
        queue.add(ELEMENT_2_1);
        queue.add(ELEMENT_3_1);
        queue.clear();

        assertThat(queue.size(), is(0));
        assertThat(implementationQueue, is(empty()));
        assertThat(partitionCount(), is(0));
    }

    private int partitionCount() {
        // Reads the private field by its name "partitions", so renaming or retyping that field in
        // the queue breaks this helper; the cast is unchecked.
        Map<String, Queue<TestElement>> partitions = (Map<String, Queue<TestElement>>) new Inspector(queue).read("partitions");
        return partitions.size();
    }

    /**
     * TestElement has no equals, so the is(...) checks compare by identity, which works because
     * every test reuses the same static instances.
     */
    private static class TestElement {

        private String groupId;
        private String name;

        private TestElement(String groupId, String name) {
            this.groupId = groupId;
            this.name = name;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "TestElement{" +
                   "groupId='" + groupId + '\'' +
                   ", name='" + name + '\'' +
                   '}';
        }
    }

}
