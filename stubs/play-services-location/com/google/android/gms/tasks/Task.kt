// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which needs the Google
// Play services app on the phone: a task that is already complete, with the members SafeSail calls.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Runs the listener at once, unlike Play services, which posts it to the main thread.
        listener.onSuccess(result)
        return this
    }
}
