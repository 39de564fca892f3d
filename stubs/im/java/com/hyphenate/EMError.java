// Stand-in for the Hyphenate IM SDK: the error code that the app reads.
package com.hyphenate;

public class EMError {
    /** The signed-in account has signed in on another device */
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;
}
