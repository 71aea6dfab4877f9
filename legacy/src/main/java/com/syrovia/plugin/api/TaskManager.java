package com.syrovia.plugin.api;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller of call for preserving state while Activity is a recreate
 */

enum TaskManager {
    /**
     * Single-instance enum, so subscriptions and calls outlive a recreated Activity as long as the
     * process lives.
     */
    INSTANCE;

    /**
     * Map with Scope.id as key and map with key as Progress.CallbackID and value as link on Callback and listenerProgress
     * Use as map for listeners for appropriate callback.
     */
    private final Map<String, Map<String, CallbackLinks>> scopesSubscribedMap = new ConcurrentHashMap<>();
    /**
     * Map with Scope.id as key and map with key as Progress.CallbackID and value as active call;
     */
    private final Map<String, Map<String, Call>> scopesCancelableCalls = new ConcurrentHashMap<>();

    /**
     *
     * @param idScope Scope.id
     * @param callbackID CallbackID
     * @param callback Callback
     * @param progressCallListener Listener progress
     */
    public void subscribe(@NonNull String idScope, @NonNull CallbackID callbackID, Callback callback, ProgressCallListener progressCallListener){
        String id = callbackID.toString();
        // The outer map is concurrent, but the check-then-put below is not atomic, and the inner
        // map is a plain HashMap.
        Map<String, CallbackLinks> activityCallbacks = scopesSubscribedMap.get(idScope);

        if (activityCallbacks == null){
            activityCallbacks = new HashMap<>();
            scopesSubscribedMap.put(idScope, activityCallbacks);
        }
        // Resubscribing with the same id replaces the old links. Any pending result stored on the
        // old links is carried over to the new ones.
        CallbackLinks oldLinks = activityCallbacks.get(id);
        activityCallbacks.put(id, new CallbackLinks(callback, progressCallListener));
        if (oldLinks != null) activityCallbacks.get(id).setPendingResult(oldLinks.getPendingResult());
        //Send pending result if available
        sendPendingResults(idScope, id, callback);
    }

    /**
     * This reads the links just stored by subscribe, which are always new, so only a result
     * already held on that fresh entry can be delivered here.
     */
    private void sendPendingResults(String idScope, String id, Callback callback) {
        Map<String, CallbackLinks> callbackLinksMap = scopesSubscribedMap.get(idScope);
        if (callbackLinksMap != null) {
            CallbackLinks callbackLinks = callbackLinksMap.get(id);
            if (callbackLinks == null) {
                return;
            }
            Result pendingResult = callbackLinks.getPendingResult();
            if (pendingResult != null) {
                if (pendingResult.throwable != null) {
                    callback.onFailure(pendingResult.call, pendingResult.throwable);
                } else {
                    callback.onResponse(pendingResult.call, pendingResult.result);
                }
                // The pending result is cleared after delivery, so it reaches the callback at most
                // once.
                callbackLinks.setPendingResult(null);
            }
        }
    }

    public void unsubscribeScope(@NonNull String idScope){
        Map<String, CallbackLinks> callbackLinksMap = scopesSubscribedMap.get(idScope);
        if (callbackLinksMap != null){
            // Listeners are nulled but the entries stay. This lets results that arrive while
            // detached be parked as pending results, rather than lost.
            for (String id : callbackLinksMap.keySet()){
                callbackLinksMap.get(id).clearListeners();
            }
        }
    }

    /**
     * Destroy all linked for this scope
     * @param idScope destroyed scope
     */
    public void onScopeFinished(@NonNull String idScope){
        // Subscriptions and call tracking are dropped before cancelling. Late responses from the
        // cancelled calls then find no links and are ignored.
        scopesSubscribedMap.remove(idScope);
        Map<String, Call> calls = scopesCancelableCalls.get(idScope);
        scopesCancelableCalls.remove(idScope);
        if (calls != null){
            for (Call call : calls.values()){
                call.cancel();
            }
        }
    }

    /**
     * Get callback depending from current Activity state(from appropriate subscribe, reference to Activity will cursor)
     * @param idScope Scope.id
     * @param callbackID CallbackID
     * @return Result Callback
     */
    public Callback getStateCallBack(final String idScope, CallbackID callbackID){
        final String id = callbackID.toString();
        // The wrapper looks up the subscriber when the result arrives, not when it is created. A
        // result therefore reaches whichever callback is subscribed at that moment.
        return new Callback() {

            @Override
            public void onResponse(Call call, Object response) {
                Map<String, CallbackLinks> callbackLinksMap = TaskManager.this.scopesSubscribedMap.get(idScope);
                if (callbackLinksMap == null) {
                    return;
                }
                CallbackLinks callbackLinks = callbackLinksMap.get(id);
                if (callbackLinks == null) {
                    return;
                }
                Callback callback = callbackLinks.callback;
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    // With no listener attached, the result is held until the next subscribe for
                    // this id. A newer result replaces an older one.
                    callbackLinks.setPendingResult(new Result(call, response));
                }
                // Finishing a call frees the scope for addCall, whether the result was delivered
                // or parked.
                removeCancelableCalls(idScope, id);

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Map<String, CallbackLinks> callbackLinksMap = TaskManager.this.scopesSubscribedMap.get(idScope);
                if (callbackLinksMap == null) {
                    return;
                }
                CallbackLinks callbackLinks = callbackLinksMap.get(id);
                if (callbackLinks == null) {
                    return;
                }
                Callback callback = callbackLinks.callback;
                if (callback != null) {
                    callback.onFailure(call, t);
                } else {
                    // Failures are parked the same way as responses. sendPendingResults tells them
                    // apart by a non-null throwable.
                    callbackLinks.setPendingResult(new Result(call, t));
                }
                removeCancelableCalls(idScope, id);

            }
        };
    }

    /**
     * Get progressListener depending from current Activity state(from appropriate subscribe, reference to Activity will cursor)
     * @param idScope Scope.id
     * @param callbackID CallbackID
     * @return progressListener
     */
    public ProgressCallListener getProgressCallListener(final String idScope, CallbackID callbackID){
        // Null is returned when nothing is subscribed or no progress listener was given. In that
        // case callers get no progress wrapper at all.
        Map<String, CallbackLinks> callbackLinksMap = scopesSubscribedMap.get(idScope);
        final String id = callbackID.toString();

        if (callbackLinksMap == null){
            return null;
        }
        CallbackLinks callbackLinks = callbackLinksMap.get(id);
        if (callbackLinks == null || callbackLinks.progressCallListener == null){
            return null;
        } else {
            return new ProgressCallListener() {
                @Override
                public boolean onChangeProgress(String data, long tagId) {
                    Map<String, CallbackLinks> callbackLinksMap = TaskManager.this.scopesSubscribedMap.get(idScope);
                    if (callbackLinksMap == null) {
                        // Returns false when the scope or id is gone or the listener was cleared.
                        // The return value is whatever onChangeProgress reports otherwise.
                        return false;
                    }
                    CallbackLinks callbackLinks = callbackLinksMap.get(id);
                    if (callbackLinks == null) {
                        return false;
                    }
                    ProgressCallListener progressCallListener = callbackLinks.progressCallListener;

                    if (progressCallListener == null) {
                        return false;
                    } else {
                        return progressCallListener.onChangeProgress(data, tagId);
                    }
                }
            };
        }

    }

    private void removeCancelableCalls(String idScope, String id){
        Map<String, Call> calls = scopesCancelableCalls.get(idScope);
        if (calls != null) {
            calls.remove(id);
        }
    }

    /**
     * Add call to controller of calls
     * @param idScope Scope.id
     * @param callbackID CallbackID
     * @param call Call for execute
     * @return true if scope not busy
     */
    boolean addCall(@NonNull String idScope, @NonNull CallbackID callbackID, @NonNull Call call){
        String id = callbackID.toString();
        Map<String, Call> calls = scopesCancelableCalls.get(idScope);
        if (calls == null){
            calls = new ConcurrentHashMap<>();
            scopesCancelableCalls.put(idScope, calls);
        } else if (!calls.isEmpty()){
            return false;
        }
        calls.put(id, call);
        return true;
    }

    /**
     * Check is scope busy by executing call
     * @param idScope Scope.id
     * @param callbackID CallbackID
     * @return true if scope busy by executing call with this callbackID
     */
    public boolean isHaveActiveTask(String idScope, CallbackID callbackID){
        Map<String, Call> callMap = scopesCancelableCalls.get(idScope);
        String id = callbackID.toString();
        // Only the given id counts here, while addCall treats any call in the scope as busy.
        boolean callExist = callMap != null && callMap.keySet().contains(id);
        return callExist;
    }

    /**
     * Cancel call in scope
     * @param idScope Scope.id
     * @param callbackID CallbackID.null for cancel any Call
     * @return true if call was canceled or false if call already finished
     */
    public boolean cancelCall(String idScope, CallbackID callbackID){
        Map<String, Call> callMap = scopesCancelableCalls.get(idScope);
        // The whole scope's call map is removed even when only one id is cancelled. Calls under
        // other ids stay running but are no longer tracked.
        scopesCancelableCalls.remove(idScope);
        if (callMap == null || callMap.isEmpty()){
            return false;
        }
        boolean result = false;
        // A null callbackID matches every entry, which is how cancelAllCalls cancels the whole
        // scope.
        String id = callbackID == null ? null : callbackID.toString();
        for (Map.Entry<String, Call> entry : callMap.entrySet()){
            // Returns true if at least one matching call had cancel() invoked.
            if (id == null || id.equals(entry.getKey())) {
                entry.getValue().cancel();
                if (!result){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Cancel any calls in scope
     * @param idScope Scope.id
     * @return true if call was canceled or false if call already finished
     */
    public boolean cancelAllCalls(String idScope) {
        return cancelCall(idScope, null);
    }

    /**
     * Object for store asynchronous result
     */
    private static class Result{
        /**
         * Holds either result or throwable, set by one of the two constructors.
         */
        private Call call;
        private Object result;
        private Throwable throwable;

        /**
         * With a null Throwable, overload resolution picks the constructor that takes an Object.
         */
        Result(Call call, Throwable throwable) {
            this.call = call;
            this.throwable = throwable;
        }

        Result(Call call, Object result) {
            this.call = call;
            this.result = result;
        }

    }

    /**
     * Listeners
     */
    private static class CallbackLinks{
        /**
         * The callback and progressCallListener are nulled by clearListeners while a scope is
         * detached. pendingResult survives this.
         */
        private Callback callback;
        private ProgressCallListener progressCallListener;
        private Result pendingResult;

        CallbackLinks(Callback callback, ProgressCallListener progressCallListener){
            this.callback = callback;
            this.progressCallListener = progressCallListener;
        }

        Result getPendingResult(){
            return pendingResult;
        }

        void setPendingResult(Result pendingResult){
            this.pendingResult = pendingResult;
        }

        void clearListeners() {
            callback = null;
            progressCallListener = null;
        }
    }

}
