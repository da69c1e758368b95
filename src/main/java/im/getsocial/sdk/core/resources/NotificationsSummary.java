package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class NotificationsSummary extends Resource {
  private int unreadNotificationsCount;
  private long timestamp;

  /**
   * Get the number of unread notifications received for the {@link User}.
   *
   * @return the number of unread notifications
   */
  public int getUnreadNotificationsCount() {
    return unreadNotificationsCount;
  }

  /**
   * Get the time stamp of the server time.
   *
   * @return the server time value
   */
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  protected void parse(JsonObject json) {
    // The count comes from "unreadNotificationsCounter" and the server time from "ts"; both are
    // required.
    unreadNotificationsCount = json.get("unreadNotificationsCounter").getAsInt();
    timestamp = json.get("ts").getAsLong();
  }
}
