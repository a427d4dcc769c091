// Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry point that hands out
// references into a small in-process store (see Query) instead of a shared server.
package com.google.firebase.database;

public class FirebaseDatabase
{
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase()
    {
    }

    public static FirebaseDatabase getInstance()
    {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path)
    {
        return new DatabaseReference(path);
    }
}
