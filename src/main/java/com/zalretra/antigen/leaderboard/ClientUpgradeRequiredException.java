/*
 * Signals that the leaderboard server answered with error code 2, which
 * OnlineGateway.checkForErrors turns into this exception with the localized upgrade-required
 * message.
 */
package com.zalretra.antigen.leaderboard;

public class ClientUpgradeRequiredException extends GatewayException {

    private static final long serialVersionUID = -9039603766301813343L;

    public ClientUpgradeRequiredException() {
    }

    public ClientUpgradeRequiredException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ClientUpgradeRequiredException(String detailMessage) {
        super(detailMessage);
    }

    public ClientUpgradeRequiredException(Throwable throwable) {
        super(throwable);
    }

}
