/*
 * Holds the push notification settings parsed from a resource's data object; a missing "enabled"
 * becomes false and a missing "sender_id" an empty string.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

public class PushNotificationsSummary extends Resource {

  private boolean enabled;
  private String senderId;

  public boolean getEnabled() {
    return enabled;
  }

  public String getSenderId() {
    return senderId;
  }

  @Override
  protected void parse(JsonObject json) {
    enabled = GsonHelper.asBoolean(json.get("enabled"), false);
    senderId = GsonHelper.asString(json.get("sender_id"), "");
  }
}
