/*
 * Keeps a bounded list of Marshallable items and calls a subclass hook after each change. A single
 * add removes the head once the size goes past maxSize. Every mutator has an overload with a
 * notify flag, and the plain overrides pass true. Subclasses implement notifyDataChanged, which
 * gets true after adds and clears and false after removals.
 */
package sg.bigo.opensdk.libreport.cache

import java.util.LinkedList

import app.proto.Marshallable

abstract class LimitedArrList<T : Marshallable> : LinkedList<T> {

    /**
     * The constructor always replaces this default.
     */
    var maxSize = 500

    constructor(maxSize: Int) {
        this.maxSize = maxSize
    }

    fun add(element: T, notify: Boolean): Boolean {
        val ret = super.add(element)
        // drop the oldest entry once the limit is exceeded
        if (size > maxSize) {
            // With maxSize 2 and two entries, adding a third makes the size 3, so the head is
            // dropped and two remain.
            super.removeAt(0)
        }
        // The hook fires only if super.add reported a change and the caller asked for
        // notification.
        if (ret && notify) {
            notifyDataChanged(true)
        }
        return ret
    }

    fun remove(element: T, notify: Boolean): Boolean {
        val ret = super.remove(element)
        // Nothing is reported when the element was absent.
        if (ret && notify) {
            notifyDataChanged(false)
        }
        return ret
    }

    abstract fun notifyDataChanged(report: Boolean)

    override fun add(element: T): Boolean {
        return add(element, true)
    }

    override fun remove(element: T): Boolean {
        return remove(element, true)
    }

    fun addAll(elements: Collection<T>, notify: Boolean): Boolean {
        val ret = super.addAll(elements)
        if (ret && notify) {
            notifyDataChanged(true)
        }
        return ret
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return addAll(elements, true)
    }

    /**
     * Notifies with true even if the list was already empty.
     */
    fun clear(notify: Boolean) {
        super.clear()
        if (notify) {
            notifyDataChanged(true)
        }
    }

    override fun clear() {
        clear(true)
    }
}
