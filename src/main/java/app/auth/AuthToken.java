/*
 * Wraps one token string as a value whose equality, hash code and text form are all computed from
 * that string.
 */
package app.auth;

import util.ObjectHelper;

public class AuthToken {
    private String token;

    public AuthToken(String token) {
        this.token = token;
    }
    @Override
    public boolean equals(Object otherObject) {
        // instanceof rejects null, so equals(null) returns false before the cast is reached.
        if (!(otherObject instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken)otherObject;
        return ObjectHelper.equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hash(token);
    }

    @Override
    public String toString() {
        return ObjectHelper.toStringHelper(this).add("token", token).toString();
    }
}
