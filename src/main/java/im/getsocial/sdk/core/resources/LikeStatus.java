package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class LikeStatus extends Resource {

  private boolean isLiked;
  private long date;

  /**
   * Get the like status of the current {@link User}, regarding, for example, a particular activity or comment.
   *
   * @return the like status
   */
  public boolean isLiked() {
    return isLiked;
  }

  /**
   * Get the like date related to the specific {@link User}'s like, regarding, for example, a particular activity or comment.
   *
   * @return the like date
   */
  public long getDate() {
    return date;
  }

  public LikeStatus() {
    super();
  }

  @Override
  protected void parse(JsonObject json) {
    isLiked = json.get("isLiked").getAsBoolean();
    // Requires "isLiked" as a boolean and "date" as a long.
    date = json.get("date").getAsLong();
  }

  /**
   * Changes only the flag, not the date, and notifies observers. A resend of unchanged server data
   * does not reset it.
   */
  public void setLiked(boolean liked) {
    isLiked = liked;
    callOnResourceChanged();
  }
}
