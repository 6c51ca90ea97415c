/*
 * Stand-in for the Renren SDK's RennExecutor: runs API requests off the calling thread. There is
 * no Renren server, so a request is answered from itself: a status put with content answers
 * {"id", "ownerId", "content", "createTime"} (the new status); an empty content, or an API this
 * stand-in does not know, fails.
 */
package com.renn.rennsdk;

import com.renn.rennsdk.param.PutStatusParam;
import com.renn.rennsdk.param.RennParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class RennExecutor {

    private static final AtomicLong sNextStatusId = new AtomicLong(System.currentTimeMillis());

    /** Hears a request's answer, on the executor's thread. */
    public interface CallBack {
        void onSuccess(RennResponse response);

        void onFailed(String errorCode, String errorMsg);
    }

    /** Runs param as the user uid on a new thread and tells callBack the outcome. */
    void executeAsyn(final RennParam param, final long uid, final CallBack callBack) {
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
                JSONObject status = new JSONObject();
                try {
                    status.put("id", sNextStatusId.incrementAndGet());
                    status.put("ownerId", uid);
                    status.put("content", content);
                    status.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .format(new Date()));
                } catch (JSONException e) {
                    callBack.onFailed("INTERNAL_ERROR", e.getMessage());
                    return;
                }
                callBack.onSuccess(new RennResponse(status));
            }
        }, "RennExecutor").start();
    }
}
