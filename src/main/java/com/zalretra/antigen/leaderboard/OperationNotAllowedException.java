/*
 * Signals that the leaderboard server answered with error code 1; checkForErrors throws it with
 * the localized operation-not-allowed message, and handlers receive it under EXCEPTION.
 */
package com.zalretra.antigen.leaderboard;

public class OperationNotAllowedException extends GatewayException {

    private static final long serialVersionUID = -157204602864586693L;

    public OperationNotAllowedException() {
    }

    public OperationNotAllowedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OperationNotAllowedException(String detailMessage) {
        super(detailMessage);
    }

    public OperationNotAllowedException(Throwable throwable) {
        super(throwable);
    }

}
