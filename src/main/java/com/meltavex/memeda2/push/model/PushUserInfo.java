/*
 * Holds a pushed user's id, name, head image URL and ticket.
 */
package com.meltavex.memeda2.push.model;

public class PushUserInfo {
    public String userId;

    public String userName;

    public String userHeadUrl;
    public String userTicket;

    public PushUserInfo() {

    }
}
