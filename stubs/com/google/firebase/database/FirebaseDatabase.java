// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry here
// serves: an in-memory tree in this process, with only the members this app calls.
package com.google.firebase.database;

/** The database: one in-memory tree per process. */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final DatabaseReference.Node root = new DatabaseReference.Node();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, null, root, null);
    }

    /** Nothing is written to disk here, so persistence is accepted and has no effect. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
