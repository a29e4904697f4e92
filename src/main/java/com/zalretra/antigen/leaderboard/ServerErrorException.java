package com.zalretra.antigen.leaderboard;

/**
 * Thrown when the server's reply is neither a JSON object nor a JSON array; its message comes
 * from the server_error string resource.
 */
public class ServerErrorException extends GatewayException {

    private static final long serialVersionUID = -7547093999005428252L;

    public ServerErrorException() {
    }

    public ServerErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerErrorException(String detailMessage) {
        super(detailMessage);
    }

    public ServerErrorException(Throwable throwable) {
        super(throwable);
    }

}
