package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

/**
 * Class {@link CommentsSummary} contains comment related info which is returned in a context of retrieving the {@link Activity}s or obtaining
 * the {@link Activity} object.
 */
public class CommentsSummary extends Resource {

  private int numberOfComments;

  /**
   * @return number of comments
   */
  public int getNumberOfComments() {
    return numberOfComments;
  }

  public CommentsSummary() {
    super();
  }

  @Override
  protected void parse(JsonObject json) {
    // Requires an integer "numberOfComments".
    numberOfComments = json.get("numberOfComments").getAsInt();
  }

  /**
   * Notifies observers without a server call. The value holds until server data differs from the
   * last parsed data.
   */
  public void setNumberOfComments(int numberOfComments) {
    this.numberOfComments = numberOfComments;
    callOnResourceChanged();
  }
}
