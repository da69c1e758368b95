/*
 * Callback type for adding a user identity: subclasses must supply onComplete and onError, while
 * onConflict has a default that immediately resolves with REMOTE. The two enums carry integer
 * codes and map them back with fromInt, which falls back to a default value with a warning when a
 * code is unknown.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.util.Log;

public abstract class AddUserIdentityObserver {
    /**
     * Expected values for conflict resolution strategies
     */
    public enum AddIdentityConflictResolutionStrategy {
        CURRENT(1), // default
        REMOTE(2);

        private int intValue;

        AddIdentityConflictResolutionStrategy(int value) {
            this.intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Linear scan over values(); e.g. 2 gives REMOTE, while 0 or 7 logs a warning and yields
         * CURRENT rather than throwing.
         */
        public static AddIdentityConflictResolutionStrategy fromInt(int code) {
            for (AddIdentityConflictResolutionStrategy value : values()) {
                if (value.intValue == code) {
                    return value;
                }
            }

            Log.w("Resolution Strategy not found. Default CURRENT will be used");
            return CURRENT;
        }
    }

    /**
     * Possible results for add identity result
     */
    public enum AddIdentityResult {
        SUCCESSFULLY_ADDED_IDENTITY(1),
        CONFLICT_WAS_RESOLVED_WITH_CURRENT(2),
        CONFLICT_WAS_RESOLVED_WITH_REMOTE(3);

        private int intValue;

        AddIdentityResult(int value) {
            this.intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Same lookup as above; an unknown code such as 0 maps to
         * CONFLICT_WAS_RESOLVED_WITH_CURRENT.
         */
        public static AddIdentityResult fromInt(int code) {
            for (AddIdentityResult value : values()) {
                if (value.intValue == code) {
                    return value;
                }
            }

            Log.w("Resolution Strategy not found. Default CURRENT will be used");
            return CONFLICT_WAS_RESOLVED_WITH_CURRENT;
        }
    }

    public abstract void onComplete(AddIdentityResult result);

    public abstract void onError(Exception exception);

    /**
     * The default picks REMOTE without inspecting either user; override to resolve differently.
     */
    public void onConflict(User currentUser, User remoteUser, UserIdentityResolver userIdentityResolver) {
        userIdentityResolver.resolve(AddIdentityConflictResolutionStrategy.REMOTE);
    }

    public interface UserIdentityResolver {
        void resolve(AddIdentityConflictResolutionStrategy strategy);
    }
}
