// Stand-in for Intercom's Registration: the email and user id of an identified user.
package io.intercom.android.sdk.identity;

public class Registration {
    private String email;
    private String userId;

    public Registration() {
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public String toString() {
        return "Registration[email " + email + ", userId " + userId + "]";
    }
}
