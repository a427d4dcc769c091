// Stand-in for Firebase Authentication's FirebaseUser: an anonymous user, which has a uid and no
// display name.
package com.google.firebase.auth;

public class FirebaseUser
{
    private final String uid;

    FirebaseUser(String uid)
    {
        this.uid = uid;
    }

    /** Anonymous users have no display name. */
    public String getDisplayName()
    {
        return null;
    }

    public String getUid()
    {
        return uid;
    }
}
