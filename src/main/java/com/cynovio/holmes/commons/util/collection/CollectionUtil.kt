package com.cynovio.holmes.commons.util.collection

import android.util.SparseArray

import com.cynovio.holmes.commons.util.CloningException
import com.cynovio.holmes.commons.util.function.Consumer
import com.google.common.collect.Sets

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Deep copies, searches, transforms and groups collections; every helper here is stateless.
 */
@Deprecated("Use kotlin collections")
object CollectionUtil {

    var TAG = "CollectionUtil"

    /**
     * Deep copy by Java serialization. The collection and every element must be Serializable. An
     * unserializable member raises an IOException, which is rethrown as CloningException.
     */
    @Throws(CloningException::class)
    fun <T : Serializable> cloneCollection(cloneableCollection: Collection<T>): Collection<T> {
        try {
            val baos = ByteArrayOutputStream()
            val os = ObjectOutputStream(
                    baos)
            os.writeObject(cloneableCollection)

            val bais = ByteArrayInputStream(baos.toByteArray())
            val objectInputStream = ObjectInputStream(
                    bais)
            // Unchecked cast; the stream holds exactly the collection written above.
            return objectInputStream.readObject() as Collection<T>
        } catch (e: IOException) {
            throw CloningException(
                    "Cloning Failed", e)
        } catch (e: ClassNotFoundException) {
            throw CloningException(
                    "Cloning Failed", e)
        }

    }

    /**
     * Returns null when either argument is null. When nothing matches it returns an empty list,
     * not null. Matches keep the collection's iteration order.
     */
    fun <T> find(collection: Collection<T>?,
                 filter: Filter<T>?): MutableList<T>? {
        if(collection == null || filter == null) return null
        var filtered: MutableList<T> = ArrayList()
        for (member in collection) {
            if (filter.shouldAdd(member)) {
                filtered = addToList(filtered, member)
            }
        }
        return filtered
    }

    fun <T> findOne(collection: Collection<T>?,
                     filter: Filter<T>?, comparator: Comparator<T>?, isFirst: Boolean): T? {
        // Sorting below reorders only this filtered copy, never the caller's collection.
        var found  = find(collection, filter)
        if (found != null && found.isNotEmpty()) {
            // With a single match, or no comparator, the first match in iteration order is
            // returned unsorted.
            if (found.size != 1 && comparator != null) {
                Collections.sort(found,	comparator)
                // isFirst picks the lowest element after sorting, otherwise the highest. Example:
                // matches 3, 1, 2 with natural order give 1, or 3.
                return if(isFirst) getFirst(found) else found[found.size - 1]
            }
            return getFirst(found)
        }
        return null
    }

    fun <T> findOne(collection: Collection<T>?,
                     filter: Filter<T>?, comparator: Comparator<T>?): T? {
        return findOne(collection, filter, comparator, true)
    }

    fun <T> findOne(collection: Collection<T>?,
            filter: Filter<T>): T? {
        return findOne(collection, filter, null)
    }

    /**
     * Sorts the caller's list in place before taking its first element.
     */
    fun <T> findOne(collection: List<T>, comparator: Comparator<T>): T? {
        Collections.sort(collection, comparator)
        return getFirst(collection)
    }

    fun <T> getFirst(collection: List<T>?): T? {
        return if (collection != null && collection.isNotEmpty()) {
            collection[0]
        } else null
    }

    /**
     * Applies the transformer on all the objects in the collection and returns a set of the
     * transformed objects. Transform is ignored if it returns null.
     *
     * @param <T> the type of object the <code>Collection</code> should be returned of.
     * @param <V> the type of the collection being converted.
     * @param collection  to transform.
     * @param transformer to apply on each entry.
     * @return the transformed <code>Collection</code>.
     */
    fun <T, V> transformToSet(collection: Collection<V>,
                               transformer: Transformer<T, V>): Set<T> {
        // Equal transformed values collapse into one entry, so the set can be smaller than the
        // input.
        val objects = Sets.newHashSet<T>()
        for (member in collection) {
            val transformed = transformer.transform(member) ?: continue
            objects.add(transformed)
        }

        return objects
    }

    /**
     * Applies the transformer on all the objects in the collection and returns a list of the
     * transformed objects. Transform is ignored if it returns null.
     *
     * @param <T> the type of object the <code>Collection</code> should be returned of.
     * @param <V> the type of the collection being converted.
     * @param collection  to transform.
     * @param transformer to apply on each entry.
     * @return the transformed <code>Collection</code>.
     */
    fun <T, V> transform(collection: Collection<V>,
                          transformer: Transformer<T, V>): List<T> {
        // Capacity is the input size, but null results are skipped, so the list may be shorter.
        val objects = ArrayList<T>(collection.size)
        for (member in collection) {
            val transformed = transformer.transform(member) ?: continue
            objects.add(transformed)
        }
        return objects
    }

    /**
     * Transforms the collection to a map based on the key transformer.
     *
     * @param <T> the type of the key that will be used in the map.
     * @param <V> the type of the value that will be used in the map.
     * @param collection
     * @param keyTransformer
     * @return a map of the collection transformed to a map.
     */
    fun <T, V> toMap(collection: Collection<V>,
                      keyTransformer: Transformer<T, V>): Map<T, V> {
        val map = HashMap<T, V>(collection.size)
        for (member in collection) {
            // Members whose key is null are dropped. A later member with the same key replaces the
            // earlier one: keys a, b, a keep the second a.
            val key = keyTransformer.transform(member) ?: continue
            map[key] = member
        }
        return map
    }

    /**
     * Transforms the collection to a map based on the key transformer.
     *
     * @param <T> the type of the key that will be used in the map.
     * @param <V> the type of the value that will be used in the list.
     * @param collection
     * @param keyTransformer
     * @return a map of the collection transformed to a map.
     */
    fun <T, V> toListMap(collection: Collection<V>,
                          keyTransformer: Transformer<T, V>): Map<T, List<V>> {
        val map = HashMap<T, MutableList<V>>()
        for (member in collection) {
            // Members whose key is null are dropped. Each group keeps the input order of its
            // members.
            val key = keyTransformer.transform(member) ?: continue;
            if (!map.containsKey(key)) {
                map.put(key, ArrayList())
            }
            val group: MutableList<V>? = map[key]
            group!!.add(member)
        }
        return map
    }

    fun <T> forEach(arr: SparseArray<T>, onIterate: Consumer<T>) {
        val size = arr.size()
        // Visits values in ascending key order, since keyAt(0 until size) walks the sorted keys.
        for(i in 0 until size) {
            onIterate.accept(arr.get(arr.keyAt(i)))
        }
    }

    /**
     * Creates a new list only when given null; otherwise it appends to and returns the same list.
     */
    fun <T> addToList(existingList: MutableList<T>?,
                      obj: T): MutableList<T> {
        var currentList = existingList
        if (currentList == null) {
            currentList = ArrayList()
        }
        currentList.add(obj)
        return currentList
    }

    fun isNotEmpty(existingList: List<*>?): Boolean {
        return !isEmpty(existingList)
    }

    fun isEmpty(existingList: List<*>?): Boolean {
        return existingList == null || existingList.isEmpty()
    }

    /**
     * Does nothing for null.
     */
    fun clearIfNotEmpty(collections: MutableCollection<*>?) {
        collections?.clear()
    }
}
