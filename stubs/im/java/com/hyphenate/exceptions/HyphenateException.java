// Stand-in for the Hyphenate IM SDK: the error of a synchronous call.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(int errorCode, String description) {
        super(errorCode + ": " + description);
    }
}
