/*
 * Persists Marshallable objects as little-endian files under one directory, one file per key named
 * from the key's hashCode. load and save keep one object per file, while saveArr, instert and
 * loadArr keep files of length-prefixed records, and loadArr deletes the file once read. Entries
 * whose modification time is vaildTime or more in the past are discarded on load. The inner
 * FileManager maps keys to files and keeps a synchronized map of last-use times, stamped by put
 * after writes and by get on reads.
 */
package sg.bigo.opensdk.libreport.cache

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

import sg.bigo.opensdk.utils.Log

import app.proto.Marshallable as x

/**
 * Subclasses supply createNewData, an empty instance to unmarshall into, and toTypedArray, which
 * builds the array loadArr returns.
 */
public abstract class FileCache<T : x> : ICache<T> {
    private var fileManager: FileManager
    var cachePath: String
    /**
     * 15 days in milliseconds: 15*24*60*60*1000 = 1,296,000,000, which still fits in an Int.
     */
    private var vaildTime = 15 * 24 * 60 * 60 * 1000 //缓存有效期

    constructor(cachePath: String, max_size: Long, max_count: Int) {
        this.cachePath = cachePath
        val file = File(cachePath)
        if (!file.exists() && !file.mkdirs()) {
            throw RuntimeException("can't make dirs in $cachePath")
        }
        fileManager = FileManager(File(cachePath))
    }

    public override fun load(key: String): T? {
        var t: T? = null
        var bValid = true
        var raf: RandomAccessFile? = null
        try {
            // get() leaves the file's modification time alone, so the age check below sees the
            // time it was stored.
            val file = fileManager.get(key)
            if (!file.exists()) {
                return null
            } else {
                raf = RandomAccessFile(file, "r")
                // The whole file is read before the age check, with its length narrowed to Int to
                // size the buffer.
                val bytes = ByteArray(raf!!.length().toInt())
                raf!!.read(bytes)

                // Once expired, the file is deleted after the finally block and null is returned.
                if (System.currentTimeMillis() - file.lastModified() >= vaildTime) {
                    bValid = false
                } else {
                    t = createNewData()
                    val bb = ByteBuffer.wrap(bytes)
                    bb.order(ByteOrder.LITTLE_ENDIAN)
                    bb.rewind()
                    t!!.unmarshall(bb)
                }
            }
        } catch (e: Exception) {
            // Any read or unmarshall failure yields null, and the file is left in place unless it
            // was already marked expired.
            e.printStackTrace()
            t = null
        } finally {
            try {
                raf?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        if (!bValid) {
            fileManager.remove(key)
        }
        return t
    }

    public override fun save(key: String, value: T?): Int {
        if (value == null) {
            fileManager.remove(key)
            return 0
        }
        val file = fileManager.newFile(key)

        var outputStream: FileOutputStream? = null
        // The buffer is sized exactly to value.size(); a marshall that writes past it throws
        // inside the try, and the method returns 0.
        val sz = value.size()
        try {
            outputStream = FileOutputStream(file)
            val buffer = ByteBuffer.allocate(sz)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            value.marshall(buffer)
            buffer.rewind()
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            outputStream.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        } finally {
            try {
                outputStream?.flush()
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Runs even after a failed write, so the file's modification time and usage entry are
            // refreshed either way.
            fileManager.put(file)
        }
        return sz
    }

    public override fun loadArr(key: String): Array<T>? {
        val file = fileManager.get(key)
        // As in load, the expiry check below sees the time the file was stored.
        if (!file.exists()) return null

        var bValid = true
        var raf: RandomAccessFile? = null
        val dataLst = ArrayList<T>()
        try {
            raf = RandomAccessFile(file, "r")
            // An expired file is still read through so the loop ends normally, but its records are
            // dropped.
            if (System.currentTimeMillis() - file.lastModified() >= vaildTime) {
                bValid = false
            }
            // records are length-prefixed; read until a non-positive length or end of file
            while (true) {
                // readInt reads the length prefix big-endian, matching writeInt in saveArr and
                // instert, while payloads are little-endian. End of file throws EOFException,
                // which is caught below and keeps the records gathered so far.
                val size = raf!!.readInt()
                if (size <= 0) break
                val bytes = ByteArray(size)
                raf!!.read(bytes)
                if (bValid) {
                    val x = createNewData()
                    val bb = ByteBuffer.wrap(bytes)
                    bb.order(ByteOrder.LITTLE_ENDIAN)
                    bb.rewind()
                    x.unmarshall(bb)
                    dataLst.add(x)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }catch (e:Error){
            e.printStackTrace()
        }  finally {
            try {
                raf?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The file is deleted whatever the outcome, so a cached array can be loaded only once.
            fileManager.remove(key)
        }

        Log.d("FileCache", "loadArr key : $key, size : ${dataLst.size}")
        return toTypedArray(dataLst)
    }

    abstract fun toTypedArray(dataLst: List<T>): Array<T>?

    abstract fun createNewData(): T
    public override fun saveArr(key: String, xs: Array<T>?): Int {
        Log.d("FileCache", "saveArr key : $key, size : ${xs?.size?:0}")
        var sz: Int = 0
        if (xs == null || xs.size == 0) {
            fileManager.remove(key)
            return sz

        }
        val file = fileManager.newFile(key)

        var raf: RandomAccessFile? = null
        try {
            raf = RandomAccessFile(file, "rw")
            // Truncates an existing file so the new records replace the old ones.
            raf!!.setLength(0)
            for (item in xs!!) {
                val size = item!!.size()
                raf!!.writeInt(size)
                val buffer = ByteBuffer.allocate(size)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                item!!.marshall(buffer)
                buffer.rewind()
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                raf!!.write(bytes)
                // sz counts only payload bytes: records of 10 and 20 bytes give a 38-byte file
                // with two 4-byte prefixes, and a return of 30.
                sz += size
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                raf?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // As in save, the file is stamped even after a failed write, keeping any records
            // written before the failure.
            fileManager.put(file)
        }
        return sz
    }

    public override fun instert(key: String, value: T) {
        Log.d("FileCache", "saveArr key : $key")

        // newFile keeps an existing file, so the seek to its length appends after the records
        // already cached.
        val file = fileManager.newFile(key)

        var raf: RandomAccessFile? = null
        try {
            raf = RandomAccessFile(file, "rw")
            raf!!.seek(raf!!.length())
            val size = value.size()
            raf!!.writeInt(size)
            val buffer = ByteBuffer.allocate(size)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            value.marshall(buffer)
            buffer.rewind()
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            raf!!.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                raf?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            fileManager.put(file)
        }
    }

    public override fun getLastModifyTime(key: String): Long {
        // get updates the in-memory usage time; for a missing file, File.lastModified returns 0.
        return fileManager.get(key).lastModified()
    }

    /**
     * Only the map's last-use times drive removeNext; put also writes the time to disk, while get
     * writes it only to the map.
     */
    inner class FileManager(dir: File) {
        var cacheDir: File
        /**
         * Keyed by File, so each file has one entry; the synchronized wrapper guards single calls,
         * and iteration must lock the map, as removeNext does.
         */
        val lastUsageDates = Collections.synchronizedMap(HashMap<File, Long>())


        init {
            this.cacheDir = dir

            val files = cacheDir!!.listFiles()
            if (files != null) {
                for (f in files!!) {
                    lastUsageDates.put(f, f.lastModified())
                }
            }
        }

        fun put(file: File) {
            val currentTime = System.currentTimeMillis()
            file.setLastModified(currentTime)
            lastUsageDates.put(file, currentTime)
        }

        fun get(key: String): File {
            val file = newFile(key)
            val currentTime = System.currentTimeMillis()
            lastUsageDates.put(file, currentTime)

            return file
        }

        fun newFile(key: String): File {
            return newFile(key, false)
        }

        public fun newFile(key: String, empty: Boolean): File {
            // The name is the key's decimal hashCode, so "abc" maps to file 96354; negative hashes
            // give names starting with '-'.
            val file = File(cacheDir, key.hashCode().toString() + "")
            // For an existing file, createNewFile returns false and leaves it untouched; a missing
            // file is created only when empty is true. Either way the file is registered with
            // deleteOnExit.
            if (empty || file.exists()) {
                file.deleteOnExit()
                file.createNewFile()
            }
            return file
        }

        fun remove(key: String): Boolean {
            val file = get(key)
            lastUsageDates.remove(file)
            return file.delete()
        }

        fun clear() {
            lastUsageDates.clear()
            val files = cacheDir!!.listFiles()
            if (files != null) {
                for (f in files!!) {
                    f.delete()
                }
            }
        }

        // deletes the least recently used file
        fun removeNext() {
            if (lastUsageDates.isEmpty()) {
                return
            }
            var latestFile: File? = null
            var latestDate = java.lang.Long.MAX_VALUE
            // A map from Collections.synchronizedMap must be locked by hand while it is iterated.
            synchronized(lastUsageDates) {
                for (entry in lastUsageDates.entries) {
                    val file = entry.key
                    val date = entry.value
                    if (latestFile == null) {
                        latestFile = file
                        latestDate = date
                    } else if (date < latestDate) {
                        latestFile = file
                        latestDate = date
                    }
                }
            }
            // The map entry is dropped only when deletion succeeds, so a file that fails to delete
            // stays the next candidate.
            if (latestFile!!.delete()) {
                lastUsageDates.remove(latestFile)
            }
        }
    }
}
