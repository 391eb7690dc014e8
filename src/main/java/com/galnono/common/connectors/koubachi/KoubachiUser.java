package com.galnono.common.connectors.koubachi;

/**
 * Helper class to get user information.
 */
public class KoubachiUser {

    /** Root of the user definition. */
    public KoubachiUserParams user;

    /** Get authorization credentials for this user. */
    public String getCreds() {
        // Null when user is null or no single_access_token was supplied.
        String creds = null;

        if (user != null) {
            creds = user.single_access_token;
        }

        return creds;
    }

    /** Get first name. */
    public String getFirstName() {
        String firstName = null;

        if (user != null) {
            firstName = user.first_name;
        }

        return firstName;
    }

    /** Get user ID. */
    public int getId() {
        // -1 means no user definition; a set user with no id gives 0.
        int result = -1;

        if (user != null) {
            result = user.id;
        }

        return result;
    }

}
