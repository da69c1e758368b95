package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;

/**
 * Class contains the notification details.
 */
public class Notification extends Entity {

  /**
   * List of possible Notification Types.
   */
  public enum Type {
    COMMENT,
    LIKE,
    FOLLOW,
    ACTIVITY
  }

  private long id;
  private Long created_date;
  private String status;
  private String type;

  private CoreEntity originEntity;
  private Entity subjectEntity;

  /**
   * The notification ID.
   *
   * @return the notification ID.
   */
  public long getId() {
    return id;
  }

  /**
   * The server timestamp of the notification creation date.
   *
   * @return the timestamp.
   */
  public Long getCreated_date() {
    return created_date;
  }

  /**
   * The status of the notification. "1" means read.
   *
   * @return the status value.
   */
  public String getStatus() {
    return status;
  }

  /**
   * Checks if the notification is read.
   *
   * @return true if the notification is read otherwise false.
   */
  public boolean isRead() {
    // Any status other than "1" means unread. Status must be non-null, so call this only after
    // parse or setStatus.
    return status.contentEquals("1");
  }

  /**
   * Gets type of the notification.
   *
   * @return the notification type.
   */
  public String getType() {
    return type;
  }

  /**
   * Sets status.
   *
   * @param status The new status, "1" for read
   */
  public void setStatus(String status) {
    // A local change only, with observers notified. It holds until the server sends data differing
    // from the last parsed data.
    this.status = status;
    callOnResourceChanged();
  }

  /**
   * Gets the origin entity of the notification.
   *
   * @return the origin entity.
   */
  public CoreEntity getOrigin() {
    return originEntity;
  }

  /**
   * Gets the subject entity of the notification.
   *
   * @return the subject entity.
   */
  public Resource getSubject() {
    return subjectEntity;
  }

  @Override
  protected void parse(JsonObject json) {
    // The notification's own fields sit inside "notification". The base entity parses that object,
    // and the fields below come from its "data".
    super.parse(json.getAsJsonObject("notification"));

    JsonObject data = json.getAsJsonObject("notification").getAsJsonObject("data");

    id = data.get("id").getAsLong();
    // Always set here, so the boxed Long is non-null after parsing.
    created_date = data.get("created_date").getAsLong();
    status = data.get("status").getAsString();
    type = data.get("type").getAsString();

    // Origin and subject come from "relations" then "data". The origin must be a CoreEntity or the
    // cast throws.
    originEntity = (CoreEntity) Entity.getEntity(json.getAsJsonObject("relations").getAsJsonObject("data").getAsJsonObject("origin"));
    subjectEntity = Entity.getEntity(json.getAsJsonObject("relations").getAsJsonObject("data").getAsJsonObject("subject"));
  }
}
