/*
 * Static entry points that forward follow, unfollow and the two following-status checks to the
 * current user of the GetSocial singleton, passing the guid and callback unchanged. Each result is
 * delivered only through the callback.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;

public final class UnityHelper {
    public static void followUserByGuid(String guid, OperationVoidCallback callback) {
        GetSocial.getInstance().getCurrentUser().setFollowUser(guid, true, callback);
    }

    public static void unfollowUserByGuid(String guid, OperationVoidCallback callback) {
        GetSocial.getInstance().getCurrentUser().setFollowUser(guid, false, callback);
    }

    public static void isFollowingUser(String guid, OperationCallback<Boolean> callback) {
        GetSocial.getInstance().getCurrentUser().isFollowingUserInternal(guid, callback);
    }

    public static void isFollowedByUser(String guid, OperationCallback<Boolean> callback) {
        GetSocial.getInstance().getCurrentUser().isFollowedByUserInternal(guid, callback);
    }
}
