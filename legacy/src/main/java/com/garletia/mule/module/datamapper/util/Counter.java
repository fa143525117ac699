package com.garletia.mule.module.datamapper.util;

/**
 * Count of running graphs that a caller can wait on until it drops to a given value.
 */
public class Counter
{
    private int count;

    public synchronized void increment()
    {
        count++;
        notifyAll();
    }

    public synchronized void decrement() throws InterruptedException
    {
        count--;
        notifyAll();
    }

    public synchronized int getCount()
    {
        return count;
    }

    /**
     * Blocks until the count is at most the given value.
     */
    public synchronized void await(int value) throws InterruptedException
    {
        while (count > value)
        {
            // notifyAll wakes every waiter on every change; each one rechecks against its own
            // value.
            wait();
        }
    }
}
