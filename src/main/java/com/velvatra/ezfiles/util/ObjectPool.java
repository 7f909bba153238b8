/*
 * Keeps spare instances for reuse: acquire takes one from the queue or calls create when the queue
 * is empty, release queues any non-null instance, and releaseAll disposes the queued instances and
 * empties the queue.
 */
package com.velvatra.ezfiles.util;

import com.velvatra.ezfiles.exception.MessageException;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ObjectPool<T> {
    private ConcurrentLinkedQueue<T> items = new ConcurrentLinkedQueue<>();

    protected abstract T create() throws MessageException;

    protected abstract void dispose(T t);

    public T acquire() throws MessageException {
        T poll = this.items.poll();
        return poll == null ? create() : poll;
    }

    public void release(T t) {
        if (t != null) {
            this.items.offer(t);
        }
    }

    public void releaseAll() {
        Iterator<T> it = this.items.iterator();
        // Only idle instances sitting in the queue reach dispose; instances that callers still
        // hold are not touched.
        while (it.hasNext()) {
            dispose(it.next());
        }
        this.items.clear();
    }
}
