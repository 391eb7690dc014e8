package com.galnono.common.activities;

import com.b.a.a_2;

/**
 * Result of the Box login-ticket request of BoxAuthentication: the ticket opens the login page,
 * a failure ends the authentication.
 */
final class BoxTicketListener implements a_2.TicketListener {

    private final BoxAuthentication host;

    BoxTicketListener(BoxAuthentication host) {
        this.host = host;
    }

    @Override
    public void onTicket(String ticket) {
        host.loadLoginPage(ticket);
    }

    @Override
    public void onFailure(String status) {
        host.cancel();
    }
}
