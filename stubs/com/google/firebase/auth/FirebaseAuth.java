// Stand-in for Firebase Authentication's FirebaseAuth: anonymous sign-in made locally. The user
// gets a random UUID as uid and lives only as long as the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth
{
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth()
    {
    }

    public static FirebaseAuth getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns a finished task whose result is the signed-in user. A user who is already signed in
     * stays the same; otherwise a new anonymous user is made.
     */
    public synchronized Task<FirebaseUser> signInAnonymously()
    {
        if (currentUser == null)
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        return Tasks.forResult(currentUser);
    }

    /** The signed-in user, or null before signInAnonymously. */
    public synchronized FirebaseUser getCurrentUser()
    {
        return currentUser;
    }
}
