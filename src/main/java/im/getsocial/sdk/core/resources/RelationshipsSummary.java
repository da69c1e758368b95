/*
 * Holds a user's follower and following counts. parse fills every field from one JSON object and
 * the getters read them back. Only the followers and followed totals can change later. Each of
 * those two setters stores the value and then calls callOnResourceChanged so listeners on the
 * Resource see the update, while parse assigns the fields directly without that call.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class RelationshipsSummary extends Resource {

    private int numberOfFollowers;
    private int numberOfFollowed;
    private int numberOfUsersFollowed;
    private int numberOfCausesFollowed;
    private int numberOfCharitiesFollowed;
    private int numberOfDevelopersFollowed;
    private int numberOfGamesFollowed;

    public int getNumberOfFollowers() {
        return numberOfFollowers;
    }

    public int getNumberOfFollowed() {
        return numberOfFollowed;
    }

    public int getNumberOfUsersFollowed() {
        return numberOfUsersFollowed;
    }

    public int getNumberOfCausesFollowed() {
        return numberOfCausesFollowed;
    }

    public int getNumberOfCharitiesFollowed() {
        return numberOfCharitiesFollowed;
    }

    public int getNumberOfDevelopersFollowed() {
        return numberOfDevelopersFollowed;
    }

    public int getNumberOfGamesFollowed() {
        return numberOfGamesFollowed;
    }

    public void setNumberOfFollowers(int numberOfFollowers) {
        this.numberOfFollowers = numberOfFollowers;
        callOnResourceChanged();
    }

    /**
     * Writes to numberOfFollowed, the field read by getNumberOfFollowed; there is no separate
     * numberOfFollowing field.
     */
    public void setNumberOfFollowing(int numberOfFollowing) {
        this.numberOfFollowed = numberOfFollowing;
        callOnResourceChanged();
    }

    @Override
    protected void parse(JsonObject data) {
        // All seven keys must be present and numeric: data.get returns null for a missing key, and
        // the chained getAsInt then fails.
        numberOfFollowers = data.get("numberOfFollowers").getAsInt();
        numberOfFollowed = data.get("numberOfFollowed").getAsInt();
        numberOfUsersFollowed = data.get("numberOfUsersFollowed").getAsInt();
        numberOfCausesFollowed = data.get("numberOfCausesFollowed").getAsInt();
        numberOfCharitiesFollowed = data.get("numberOfCharitiesFollowed").getAsInt();
        numberOfDevelopersFollowed = data.get("numberOfDevelopersFollowed").getAsInt();
        numberOfGamesFollowed = data.get("numberOfGamesFollowed").getAsInt();
    }
}
