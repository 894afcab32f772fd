/*
 * Contract for string-keyed stores of Marshallable values, covering single objects, arrays,
 * appended items and stored modification times.
 */
package sg.bigo.opensdk.libreport.cache

import app.proto.Marshallable as x

public interface ICache<T : x> {
    fun load(key: String): T?
    public fun save(key: String, value: T?): Int
    fun loadArr(key: String): Array<T>?
    fun saveArr(key: String, xs: Array<T>?): Int
    fun instert(oldCache: String, it: T)
    public fun getLastModifyTime(key: String): Long
}
