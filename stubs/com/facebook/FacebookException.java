// Stand-in for the Facebook Android SDK's FacebookException: an SDK error with a message.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
