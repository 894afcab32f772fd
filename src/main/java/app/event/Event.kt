/*
 * Base for all events: each holds a source number and a mutable string-keyed map that put fills
 * and typed getters read back. Every getter returns a default of 0, an empty string, false or an
 * empty list when the key is missing or holds a value of another type, so a type mismatch never
 * throws.
 */
package app.event

/**
 * Description: Base class of other events
 * source:
 * 1 for UserEvent
 * 2 for SDKEvent
 * 3 for DeviceEvent
 */
abstract class Event(val source: Int) {

    val data = mutableMapOf<String, Any>()

    /**
     * A later put with the same name replaces the earlier value.
     */
    fun put(name: String, value: Any) {
        data[name] = value
    }

    /**
     * Only checks that the stored value is some List, then casts its elements to T without
     * checking them, so a wrong element type shows up only where the elements are used. The caller
     * gets a new list, not the stored one.
     */
    fun <T> getList(name: String): List<T> {
        val result = mutableListOf<T>()
        val tmp = data[name]
        if (tmp != null && tmp is List<*>) {
            result.addAll(tmp as List<T>)
        }
        return result
    }

    /**
     * Matches the exact type only, with no numeric conversion: a stored 5L makes this return 0.
     */
    fun getInt(name: String): Int {
        var result = 0
        val tmp = data[name]
        if (tmp != null && tmp is Int) {
            result = tmp
        }
        return result
    }

    fun getString(name: String): String {
        var result = ""
        val tmp = data[name]
        if (tmp != null && tmp is String) {
            result = tmp
        }
        return result
    }

    fun getLong(name: String): Long {
        var result = 0L
        val tmp = data[name]
        if (tmp != null && tmp is Long) {
            result = tmp
        }
        return result
    }

    fun getUnsignedLong(name: String): ULong {
        var result = 0uL
        val tmp = data[name]
        if (tmp != null && tmp is ULong) {
            result = tmp
        }
        return result
    }

    fun getShort(name: String): Short {
        var result : Short = 0
        val tmp = data[name]
        if (tmp != null && tmp is Short) {
            result = tmp
        }
        return result
    }

    fun getByte(name: String): Byte {
        var result : Byte = 0
        val tmp = data[name]
        if (tmp != null && tmp is Byte) {
            result = tmp
        }
        return result
    }

    fun getBoolean(name: String): Boolean {
        var result = false
        val tmp = data[name]
        if (tmp != null && tmp is Boolean) {
            result = tmp
        }
        return result
    }

    /**
     * Stored true gives 1, while false, a missing key or a non-Boolean value all give 0.
     */
    fun getBoolAsByte(name: String): Byte {
        var result: Byte = 0
        val tmp = data[name]
        if (tmp != null && tmp is Boolean && tmp) {
            result = 1
        }
        return result
    }

    override fun toString(): String {
        return "IEvent(source=$source, data=$data)"
    }
}
