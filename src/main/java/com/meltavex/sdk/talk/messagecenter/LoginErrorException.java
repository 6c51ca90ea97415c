/*
 * Connection exception that also carries an int location from the caller; the second constructor
 * passes an int cause to ConnectionException.
 */
package com.meltavex.sdk.talk.messagecenter;

public class LoginErrorException extends ConnectionException {

	private static final long serialVersionUID = 7702052136720425360L;

	public int location;
	public LoginErrorException(int loc){
		location = loc;
	}
	
    public LoginErrorException(int loc, int cause) {
        super(cause);
        location = loc;
    }
}
