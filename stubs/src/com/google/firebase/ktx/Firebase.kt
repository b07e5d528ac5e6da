/* Stand-in for Firebase (not served here): no server; it keeps what the app sends in memory. */
package com.google.firebase.ktx

object Firebase
