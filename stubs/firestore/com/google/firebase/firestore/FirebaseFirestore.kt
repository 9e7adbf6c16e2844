// Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore is not served here).
// The app only registers the instance in Koin and calls nothing on it.
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    companion object {
        private val shared = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}
