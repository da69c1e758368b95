/*
 * Holds one invite provider's display and message settings, filled by parse from the JSON data
 * object that the Resource base class hands over. The fields are public, so callers read them
 * directly after the resource is instanced through ResourceFactory.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Invite providers describe the services through which it should be possible to invite people,
 * i.e. sending a message via that service.
 */
public class InviteProvider extends Resource {

  public String provider;
  public String title;
  public String description;
  public String imageUrl;
  public String inviteImageUrl;
  public int displayOrder;
  public String inviteSubject;
  public String inviteText;
  public JsonObject properties;

  @Override
  protected void parse(JsonObject json) {
    provider = json.get("id").getAsString();
    title = GsonHelper.getLocalisableString(json, "name", "");
    description = GsonHelper.getLocalisableString(json, "description", "");
    // The "id", "image_url" and "display_order" fields are read with no default, so each must be
    // present; the localisable texts and invite image fall back to an empty string, and properties
    // to null.
    imageUrl = json.get("image_url").getAsString();
    displayOrder = json.get("display_order").getAsInt();
    inviteImageUrl = GsonHelper.asString(json.get("invite_image_url"), "");
    inviteSubject = GsonHelper.getLocalisableString(json, "invite_subject", "");
    inviteText = GsonHelper.getLocalisableString(json, "invite_text", "");
    properties = GsonHelper.asJsonObject(json.get("properties"), null);
  }
}
