// Stand-in for Firebase Realtime Database (com.google.firebase.database): in-memory tree.
package com.google.firebase.database;

/** Told about the children of the place it listens on. */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
