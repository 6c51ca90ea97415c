/*
 * Checked exception carrying an integer detail code, one of the GET_ constants, or 0 when the
 * no-argument constructor is used.
 */
package com.meltavex.sdk.talk.messagecenter;

public class ConnectionException extends Exception{

    private static final long serialVersionUID = -3373091015193093620L;

    public static final int GET_ERROR_DATA = 1;
    public static  final int GET_TERMINATE_NODE = 2;
    public static final int GET_EMPTY_DATA = 3;
    
    public int ExceptionDetail;
    public ConnectionException(){
    }
    public ConnectionException(int exceptionDetail){
        this.ExceptionDetail = exceptionDetail;
    }
}
