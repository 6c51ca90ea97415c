/*
 * Stand-in for the Renren SDK's AccessToken: the token of a login.
 */
package com.renn.rennsdk;

public class AccessToken {
    public String accessToken;
    /** When the token stops being valid, in ms since the epoch. */
    public long expiresAt;
}
