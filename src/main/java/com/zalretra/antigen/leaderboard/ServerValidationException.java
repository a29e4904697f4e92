/*
 * Signals error code 4 from the leaderboard server; unlike the other coded exceptions, its message
 * is the server's own error_text.
 */
package com.zalretra.antigen.leaderboard;

public class ServerValidationException extends GatewayException {

    private static final long serialVersionUID = -5157703107841698437L;

    public ServerValidationException() {
    }

    public ServerValidationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerValidationException(String detailMessage) {
        super(detailMessage);
    }

    public ServerValidationException(Throwable throwable) {
        super(throwable);
    }

}
