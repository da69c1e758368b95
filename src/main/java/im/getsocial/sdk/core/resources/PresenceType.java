/*
 * Maps presence states to integer codes; fromInt scans values() in turn and returns OFFLINE for
 * any unlisted code, so fromInt(5) gives OFFLINE, not UNKNOWN.
 */
package im.getsocial.sdk.core.resources;

/**
 * Supporting enum for map online communication with current status
 */
public enum PresenceType {

  OFFLINE(0),
  ONLINE(1),
  UNKNOWN(1000);

  private int intValue;

  PresenceType(int intValue) {
    this.intValue = intValue;
  }

  public final int getIntValue() {
    return intValue;
  }

  public static PresenceType fromInt(int key) {
    for (PresenceType type : values()) {
      if (type.intValue == key) {
        return type;
      }
    }
    return OFFLINE;
  }
}
