/*
 * Notification action that expects one argument, a user guid, which readArgs checks and stores in
 * this class's own field.
 */
package im.getsocial.sdk.core.gcm.actions;

import im.getsocial.sdk.core.gcm.NotificationAction;

public class OpenProfile extends NotificationAction {

    private String userGuid;

    public OpenProfile(String userGuid, String... args) {
        super(userGuid, args);
    }

    @Override
    protected void readArgs(String... args) {
        // Any count other than one argument throws.
        if (args.length != 1) {
            throw new IllegalArgumentException("User Guid expected.");
        }

        this.userGuid = args[0];
    }

    @Override
    public void perform() {
    }
}
