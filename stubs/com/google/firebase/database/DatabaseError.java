// Stand-in for Firebase Realtime Database (com.google.firebase.database): in-memory tree.
package com.google.firebase.database;

/** Why a listener was cancelled. The in-memory tree never cancels one. */
public class DatabaseError {
}
