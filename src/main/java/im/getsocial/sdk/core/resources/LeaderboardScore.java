package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class LeaderboardScore extends Resource {

  private InternalUser user;
  private int value;
  private int rank;

  /**
   * @return the owner of the score
   */
  public User getUser() {
    // A new User wrapper is made on every call.
    return new User(user);
  }

  /**
   * @return an integer value of score
   */
  public int getValue() {
    return value;
  }

  /**
   * @return an integer value of a placement in leaderboard.
   */
  public int getRank() {
    return rank;
  }

  @Override
  protected void parse(JsonObject json) {
    // The entity built from the score JSON must be an InternalUser, or the cast throws
    // ClassCastException.
    user = (InternalUser) Entity.getEntity(json);
    value = json.get("value").getAsInt();
    rank = json.get("rank").getAsInt();
  }
}
