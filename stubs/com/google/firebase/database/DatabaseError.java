// Stand-in for Firebase Realtime Database's DatabaseError: the failure type passed to
// ValueEventListener.onCancelled. The in-process store never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError
{
    private DatabaseError()
    {
    }
}
