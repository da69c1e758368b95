package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class RelationshipStatus extends Resource {
  private boolean isFollowing;
  private boolean isFollower;

  /**
   * Checks if the current {@link User} is following the second {@link User} participating in a comparison.
   *
   * @return follow status
   */
  public boolean isFollowing() {
    return isFollowing;
  }

  /**
   * Checks if the current {@link User} is a follower of the second {@link User} participating in a comparison.
   *
   * @return follow status
   */
  public boolean isFollower() {
    return isFollower;
  }

  public RelationshipStatus() {
    super();
  }

  /**
   * Changes only isFollowing; isFollower is set only by parse. The local value holds until server
   * data differs from the last parsed data.
   */
  public void setFollowing(boolean following) {
    isFollowing = following;
    callOnResourceChanged();
  }

  @Override
  protected void parse(JsonObject json) {
    // Both flags are required booleans.
    isFollowing = json.get("isFollowing").getAsBoolean();
    isFollower = json.get("isFollower").getAsBoolean();
  }
}
