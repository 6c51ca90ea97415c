/*
 * Stand-in for the Renren SDK's RennExecutor: runs API requests off the calling thread. There is
 * no Renren server, so a request is answered from itself: a status put with content succeeds; an
 * empty content, or an API this stand-in does not know, fails.
 */
package com.renn.rennsdk;

import com.renn.rennsdk.param.PutStatusParam;
import com.renn.rennsdk.param.RennParam;

public class RennExecutor {

    /** Hears a request's answer, on the executor's thread. */
    public interface CallBack {
        void onSuccess(RennResponse response);

        void onFailed(String errorCode, String errorMsg);
    }

    /** Runs param on a new thread and tells callBack the outcome. */
    void executeAsyn(final RennParam param, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!(param instanceof PutStatusParam)) {
                    callBack.onFailed("UNKNOWN_API", "unknown API " + param.getPath());
                    return;
                }
                String content = ((PutStatusParam) param).getContent();
                if (content == null || content.length() == 0) {
                    callBack.onFailed("INVALID_PARAMETER", "content is empty");
                    return;
                }
                callBack.onSuccess(new RennResponse());
            }
        }, "RennExecutor").start();
    }
}
