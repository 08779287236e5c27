// Stand-in for Firebase Realtime Database's ValueEventListener (not served here): told the value at a place and each change of it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
