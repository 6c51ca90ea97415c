/*
 * Stand-in for the Renren SDK's RennResponse: the API's answer to a request.
 */
package com.renn.rennsdk;

public class RennResponse {
}
