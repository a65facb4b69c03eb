// Stand-in for Firebase Firestore (not served on Maven Central): a small in-memory database with
// the members the app calls. Documents live in collections; set / set-merge / update / delete /
// add, FieldValue (serverTimestamp, delete, increment), queries (whereEqualTo,
// whereGreaterThan(OrEqualTo), orderBy, limit), get, batches, and snapshot listeners that fire on
// every change, all answered through play-services-tasks on the main looper like Firebase's.
// It is also the licence server, so it refuses as one: reading meta/owner, writing trials/* and
// any write that sets a drivers/* status to "ok" or "trial" fail with PERMISSION_DENIED.
package com.google.firebase.firestore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.UUID

/**
 * Keeps all documents in one flat map from "collection/id" to fields, guarded by this object's
 * lock. Every successful commit queues each live listener on the main looper, and that listener
 * then reruns its whole read or query.
 */
class FirebaseFirestore private constructor() {
    private val docs = LinkedHashMap<String, MutableMap<String, Any?>>()   // "collection/id" -> fields
    private val listeners = mutableListOf<Listener>()
    private val main = Handler(Looper.getMainLooper())

    private class Listener(val deliver: () -> Unit) : ListenerRegistration {
        @Volatile var on = true
        override fun remove() { on = false }
    }

    fun collection(path: String) = CollectionReference(this, path)
    fun batch() = WriteBatch(this)

    internal class Write(val path: String, val data: Map<String, Any?>?, val merge: Boolean, val update: Boolean)

    private fun denied(path: String, data: Map<String, Any?>?) =
        path.startsWith("trials/") ||
            (path.startsWith("drivers/") && (data?.get("status") == "ok" || data?.get("status") == "trial"))

    @Synchronized internal fun commit(writes: List<Write>): Task<Void> {
        if (writes.any { denied(it.path, it.data) }) return Tasks.forException(error(FirebaseFirestoreException.Code.PERMISSION_DENIED))
        if (writes.any { it.update && it.path !in docs }) return Tasks.forException(error(FirebaseFirestoreException.Code.NOT_FOUND))
        for (w in writes) {
            val data = w.data
            if (data == null) { docs.remove(w.path); continue }
            // Merge and update replace each named top-level field whole, unlike Firestore, which
            // merges nested maps and reads dotted update keys as field paths.
            val doc = if (w.merge || w.update) docs[w.path] ?: LinkedHashMap() else LinkedHashMap()
            for ((k, v) in data) when (v) {
                is FieldValue.Delete -> doc.remove(k)
                is FieldValue.ServerTimestamp -> doc[k] = Timestamp.now()
                is FieldValue.Increment -> doc[k] = v.add(doc[k] as? Number)
                else -> doc[k] = value(v)
            }
            docs[w.path] = doc
        }
        changed()
        return Tasks.forResult(null)
    }

    private fun value(v: Any?): Any? = when (v) {
        is Int -> v.toLong()
        is Short -> v.toLong()
        is Float -> v.toDouble()
        is Date -> Timestamp(v)
        is Map<*, *> -> v.mapValues { value(it.value) }
        is List<*> -> v.map { value(it) }
        else -> v
    }

    private fun error(code: FirebaseFirestoreException.Code) = FirebaseFirestoreException(code.name, code)

    @Synchronized internal fun read(path: String): Task<DocumentSnapshot> =
        if (path == "meta/owner") Tasks.forException(error(FirebaseFirestoreException.Code.PERMISSION_DENIED))
        else Tasks.forResult(snapshot(path))

    @Synchronized internal fun snapshot(path: String) = DocumentSnapshot(
        DocumentReference(this, path.substringBefore('/'), path.substringAfter('/')), docs[path]?.toMap())

    @Synchronized internal fun query(q: Query): QuerySnapshot {
        var list = docs.keys.filter { it.substringBeforeLast('/') == q.path }.map { snapshot(it) }
            .filter { d -> q.filters.all { it(d) } }
        for ((field, dir) in q.orders.reversed()) {
            list = list.filter { it.get(field) != null }.sortedWith { a, b ->
                val c = compare(a.get(field), b.get(field))
                if (dir == Query.Direction.DESCENDING) -c else c
            }
        }
        return QuerySnapshot(if (q.limit >= 0) list.take(q.limit.toInt()) else list)
    }

    internal fun listen(activity: Activity?, deliver: () -> Unit): ListenerRegistration {
        lateinit var l: Listener
        l = Listener { if (l.on) deliver() }
        synchronized(this) { listeners.add(l) }
        main.post(l.deliver)
        activity?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(a: Activity) { l.remove(); a.unregisterActivityLifecycleCallbacks(this) }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        return l
    }

    private fun changed() {
        listeners.removeAll { !it.on }
        // Listeners rerun after any commit, even an unrelated or unchanged one, unlike Firestore,
        // which fires only when the result changes.
        listeners.forEach { main.post(it.deliver) }
    }

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance

        @Suppress("UNCHECKED_CAST")
        internal fun compare(a: Any?, b: Any?): Int = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Comparable<*> && b != null && a::class == b::class -> (a as Comparable<Any>).compareTo(b)
            else -> 0
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore, internal val path: String,
    internal val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    internal val orders: List<Pair<String, Direction>> = emptyList(), internal val limit: Long = -1,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(test: (DocumentSnapshot) -> Boolean) = Query(db, path, filters + test, orders, limit)
    /**
     * Plain equality, so an Int query value never matches the stored Long, unlike Firestore, where
     * 1 matches 1 or 1.0.
     */
    fun whereEqualTo(field: String, value: Any?) = where { it.get(field) == value }
    fun whereGreaterThan(field: String, value: Any) =
        where { d -> d.get(field)?.let { FirebaseFirestore.compare(it, value) > 0 } == true }
    fun whereGreaterThanOrEqualTo(field: String, value: Any) =
        where { d -> d.get(field)?.let { FirebaseFirestore.compare(it, value) >= 0 } == true }
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, path, filters, orders + (field to direction), limit)
    fun limit(n: Long) = Query(db, path, filters, orders, n)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.query(this))
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = addSnapshotListener(null, listener)
    fun addSnapshotListener(activity: Activity?, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen(activity) { listener.onEvent(db.query(this), null) }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, path, id)
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString().replace("-", "").take(20))
        val t = ref.set(data)
        return if (t.isSuccessful) Tasks.forResult(ref) else Tasks.forException(t.exception!!)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, collection: String, val id: String) {
    val path = "$collection/$id"

    fun get(): Task<DocumentSnapshot> = db.read(path)
    /**
     * The source is ignored. Firestore with CACHE reads only its local cache.
     */
    fun get(source: Source): Task<DocumentSnapshot> = db.read(path)
    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(FirebaseFirestore.Write(path, data, false, false)))
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        db.commit(listOf(FirebaseFirestore.Write(path, data, options.merge, false)))
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(FirebaseFirestore.Write(path, data, true, true)))
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))
    fun delete(): Task<Void> = db.commit(listOf(FirebaseFirestore.Write(path, null, false, false)))
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen(null) {
            val t = db.read(path)
            if (t.isSuccessful) listener.onEvent(t.result, null)
            else listener.onEvent(null, t.exception as FirebaseFirestoreException)
        }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()
    fun set(ref: DocumentReference, data: Map<String, Any?>) =
        apply { writes += FirebaseFirestore.Write(ref.path, data, false, false) }
    fun commit(): Task<Void> = db.commit(writes.toList())
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id get() = reference.id
    fun exists() = data != null
    /**
     * A dotted name is one key here, not a path into nested maps as in Firestore.
     */
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as? String
    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
    fun getBoolean(field: String) = get(field) as? Boolean
    fun getTimestamp(field: String) = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { OK, NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE }
}

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

abstract class FieldValue internal constructor() {
    internal object Delete : FieldValue()
    internal object ServerTimestamp : FieldValue()
    internal class Increment(private val by: Number) : FieldValue() {
        fun add(old: Number?): Number =
            if (by is Long && (old == null || old is Long)) (old?.toLong() ?: 0L) + by
            else (old?.toDouble() ?: 0.0) + by.toDouble()
    }

    companion object {
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun increment(by: Long): FieldValue = Increment(by)
        @JvmStatic fun increment(by: Double): FieldValue = Increment(by)
    }
}
