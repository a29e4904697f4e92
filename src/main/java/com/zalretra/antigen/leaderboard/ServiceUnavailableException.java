package com.zalretra.antigen.leaderboard;

/**
 * Thrown when the server replies with error_code 3; its message comes from the
 * service_unavailable string resource.
 */
public class ServiceUnavailableException extends GatewayException {

    private static final long serialVersionUID = 5708904867105973006L;

    public ServiceUnavailableException() {
    }

    public ServiceUnavailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServiceUnavailableException(String detailMessage) {
        super(detailMessage);
    }

    public ServiceUnavailableException(Throwable throwable) {
        super(throwable);
    }

}
