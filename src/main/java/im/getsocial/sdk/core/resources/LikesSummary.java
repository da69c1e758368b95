package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

/**
 * Class {@link LikesSummary} contains likes related info which is returned in a context of retrieving the {@link Activity}s or obtaining
 * the {@link Activity} object.
 */
public class LikesSummary extends Resource {

  private int numberOfLikes;

  /**
   * Get the number of likes, regarding, for example, a particular activity or comment.
   *
   * @return the number of likes
   */
  public int getNumberOfLikes() {
    return numberOfLikes;
  }

  public LikesSummary() {
    super();
  }

  @Override
  protected void parse(JsonObject json) {
    // Requires an integer "numberOfLikes".
    numberOfLikes = json.get("numberOfLikes").getAsInt();
  }

  /**
   * Notifies observers without a server call. The value holds until server data differs from the
   * last parsed data.
   */
  public void setNumberOfLikes(int numberOfLikes) {
    this.numberOfLikes = numberOfLikes;
    callOnResourceChanged();
  }
}
