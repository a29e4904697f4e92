/*
 * Checked base exception for every failure on the leaderboard path, whether network, JSON or
 * server error code; OnlineGateway sends it to handlers in a Bundle under its EXCEPTION key.
 */
package com.zalretra.antigen.leaderboard;

public class GatewayException extends Exception {

    private static final long serialVersionUID = 2410447432112178586L;

    public GatewayException() {
    }

    public GatewayException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GatewayException(String detailMessage) {
        super(detailMessage);
    }

    public GatewayException(Throwable throwable) {
        super(throwable);
    }

}
