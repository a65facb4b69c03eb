// Stand-in for Firebase's Timestamp (Firebase is not served on Maven Central): a point in time
// that the Firestore stand-in stores and compares.
package com.google.firebase

import java.util.Date

class Timestamp(private val date: Date) : Comparable<Timestamp> {
    fun toDate(): Date = Date(date.time)
    override fun compareTo(other: Timestamp) = date.time.compareTo(other.date.time)
    override fun equals(other: Any?) = other is Timestamp && other.date.time == date.time
    override fun hashCode() = date.time.hashCode()
    override fun toString() = "Timestamp(${date.time})"

    companion object {
        @JvmStatic fun now() = Timestamp(Date())
    }
}
