// Stand-in for Firebase Realtime Database's DatabaseError (not served here): the in-process tree fails no write, so none is made yet.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
