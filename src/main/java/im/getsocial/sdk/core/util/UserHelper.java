/*
 * Looks up a user from an identity provider id by chaining two operations: GetGuid turns the
 * provider and id into a guid, then GetUser fetches the user for that guid. Each step reads its
 * result from the operation's own field inside its observer's onSuccess, and the second operation
 * is created and run only from the first one's success handler.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * Finds users by their id on an identity provider.
 */
public class UserHelper {

    /**
     * Gives, on the main thread, the user who holds the id on the provider, or null when nobody does.
     */
    public static void getInternalUser(String provider, String id, final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.provider = provider;
        getGuid.id = id;
        getGuid.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // A null guid means no user holds this id, so the caller gets null and no second
                // request is made.
                if (getGuid.guid == null) {
                    callback.onSuccess(null);
                    return;
                }
                final GetUser getUser = new GetUser();
                getUser.guid = getGuid.guid;
                getUser.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        callback.onSuccess(getUser.user);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        // Both steps report the same message, so the caller cannot tell which
                        // lookup failed.
                        callback.onFailure(new Exception("Could not retrieve user"));
                    }
                });
                OperationHandler.getInstance().execute(getUser);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });
        OperationHandler.getInstance().execute(getGuid);
    }
}
