/*
 * Stand-in for the Renren SDK's RennService: sends API requests as the logged-in user.
 */
package com.renn.rennsdk;

import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.RennParam;

public class RennService {

    private final RennClient mClient;
    private final RennExecutor mExecutor = new RennExecutor();

    RennService(RennClient client) {
        mClient = client;
    }

    /**
     * Sends param; callBack hears the answer on another thread. Throws when no user is logged in
     * or the request is incomplete.
     */
    public void sendAsynRequest(RennParam param, RennExecutor.CallBack callBack) throws RennException {
        if (param == null || callBack == null) {
            throw new RennException("no request or no callback");
        }
        if (!mClient.isAuthorizeValid()) {
            throw new RennException("not logged in");
        }
        mExecutor.executeAsyn(param, callBack);
    }
}
