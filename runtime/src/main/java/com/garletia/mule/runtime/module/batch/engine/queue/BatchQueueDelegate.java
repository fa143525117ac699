package com.garletia.mule.runtime.module.batch.engine.queue;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * Abstracts how records are queued in the different portions of a batch step/job.
 */
public interface BatchQueueDelegate {

  /**
   * Inserts all {@link Record}s in a queue and then executes a commit for the overall {@link BatchTransactionContext} provided.
   *
   * @param transactionContext
   * @param records
   * @param batchContextTransactionManager to be used to commit all {@link BatchTransactionContext} resources.
   */
  void dispatchAndCommit(BatchTransactionContext transactionContext,
                         BatchJobInstanceAdapter jobInstance,
                         List<Record> records,
                         BatchContextTransactionManager batchContextTransactionManager);

  /**
   * Dispatches a collection of records inside the given queue.
   *
   * @param transactionContext
   * @param records
   * @throws {@link MuleException}
   */
  void dispatch(BatchTransactionContext transactionContext, Collection<Record> records) throws MuleException;

  /**
   * Polls the queue for records to be processed.
   *
   * @return a collection of records to be processed
   */
  List<Record> poll(BatchTransactionContext transactionContext) throws MuleException;

  /**
   * @return size of the queue
   */
  long size(BatchTransactionContext transactionContext) throws MuleException;

  /**
   * Provides an {@link Iterator} of blocks of records from the queue.
   *
   * @return an {@link Iterator} of {@link List} blocks of records
   */
  Iterator<List<Record>> iterator(BatchTransactionContext transactionContext) throws MuleException;

  /**
   * Releases all queues used by the job instance transaction context
   *
   * @param batchTransactionContext
   */
  void dispose(BatchTransactionContext batchTransactionContext);

  /**
   * @return the name of this queue
   */
  String getQueueName();
}
