/*
 * Holds one push notification's id, message, user uid, raw actions string, timestamp and unread
 * counter, built from a JSON payload, an intent's extras or a Parcel. The actions string stays raw
 * and is turned into NotificationAction objects on each getActions call. Constructors absorb parse
 * failures, so callers check isValid.
 */
package im.getsocial.sdk.core.gcm;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.List;

/**
 * Class to keep the values from received push notification
 */
public class NotificationObject implements Parcelable  {

  private String guid;

  private String message;

  private String userGuid;

  private String actions;

  private long timestamp;

  private long counter;

  public NotificationObject(final String payload) {
    try {
      JsonObject jsonObject = GsonHelper.parseToJsonObject(payload);
      // A missing key or wrong shape throws, and the catch below leaves this and every later field
      // at its default; e.g. a payload lacking "uid" keeps guid and message, but userGuid stays
      // null and isValid returns false.
      this.guid = jsonObject.get("g_nid").getAsString();
      this.message = jsonObject.getAsJsonObject("aps").get("alert").getAsString();
      this.userGuid = jsonObject.get("uid").getAsString();
      this.actions = GsonHelper.asString(jsonObject.get("a"), "");
      this.timestamp = jsonObject.get("ts").getAsLong();
      // The "upn" value is itself a JSON string, parsed a second time and read at the key equal to
      // the SDK's API version.
      JsonObject unreadNotificationCount = GsonHelper.parseToJsonObject(jsonObject.get("upn").getAsString());
      this.counter = unreadNotificationCount.get(GetSocialBuildConfig.API_VERSION).getAsLong();
    } catch (ParsingException | RuntimeException pe) {
      pe.printStackTrace();
    }
  }

  public NotificationObject(final Intent intent) {
    this.guid = intent.getStringExtra("g_nid");
    this.message = intent.getStringExtra("message");
    this.userGuid = intent.getStringExtra("uid");
    this.actions = intent.getStringExtra("a");
    try {
      // A null or non-numeric "ts" throws here, which also skips the counter, so both stay 0.
      this.timestamp = Long.parseLong(intent.getStringExtra("ts"));
      JsonObject unreadCount = GsonHelper.parseToJsonObject(intent.getStringExtra("unc"));
      this.counter = unreadCount.get(GetSocialBuildConfig.API_VERSION).getAsLong();
    } catch (Exception exception) {
      // timestamp and counter are optional
    }
  }

  public NotificationObject(Parcel in) {
    this.guid = in.readString();
    this.message = in.readString();
    this.userGuid = in.readString();
    this.actions = in.readString();
    this.timestamp = in.readLong();
    this.counter = in.readLong();
  }

  public boolean isValid() {
    // Only these three fields are required; a null actions string is turned into an empty list by
    // parse.
    return guid != null && message != null && userGuid != null;
  }

  public String getGuid() {
    return guid;
  }

  public String getMessage() {
    return message;
  }

  public String getUserGuid() {
    return userGuid;
  }

  public List<NotificationAction> getActions() {
    // Parses again on every call, so each call builds new action objects.
    return NotificationAction.parse(userGuid, actions);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public long getCounter() {
    return counter;
  }

  public void performActions() {
    for (NotificationAction action : getActions()) {
      action.perform();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in the Parcel constructor.
    dest.writeString(this.guid);
    dest.writeString(this.message);
    dest.writeString(this.userGuid);
    dest.writeString(this.actions);
    dest.writeLong(this.timestamp);
    dest.writeLong(this.counter);
  }

  public static final Parcelable.Creator<NotificationObject> CREATOR = new Parcelable.Creator<NotificationObject>() {
    @Override
    public NotificationObject createFromParcel(Parcel in) {
      return new NotificationObject(in);
    }

    @Override
    public NotificationObject[] newArray(int size) {
      return new NotificationObject[size];
    }
  };
}
