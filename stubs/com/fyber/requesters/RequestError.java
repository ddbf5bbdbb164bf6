// Stand-in for Fyber's request error enum (com.fyber.requesters.RequestError).
package com.fyber.requesters;

public enum RequestError {
    SDK_NOT_STARTED
}
