/*
 * Response carrying one "user" object, read into a User by name.
 */
package calnorex.abeasy.network.response;

import calnorex.abeasy.model.User;

public class UserResult extends BaseResult {
    private User user;

    public User getUser() {
        return user;
    }
}
