// Replacement for firebase-firestore, which no registry here serves and whose server can't be had:
// one in-memory store for the process, shared by every caller as all phones share the one server.
// Only the members the app calls; results are real Tasks, their listeners run on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    internal val documents = ConcurrentHashMap<String, Map<String, Any>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    /** Replaces the whole document. */
    fun set(data: Map<String, Any>): Task<Void> {
        firestore.documents[path] = HashMap(data)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(firestore.documents[path]))

    fun delete(): Task<Void> {
        firestore.documents.remove(path)
        return Tasks.forResult(null)
    }

    override fun toString() = path
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any>?) {
    fun exists() = data != null
    fun getLong(field: String) = (data?.get(field) as Number?)?.toLong()
    fun getString(field: String) = data?.get(field) as String?
}
