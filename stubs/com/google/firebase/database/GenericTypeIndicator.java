// Stand-in for Firebase Realtime Database's GenericTypeIndicator (not served here): an anonymous subclass names the generic type DataSnapshot.getValue returns.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
