package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class LeaderboardMetaData extends Resource {

  private String leaderboardId;
  private String name;
  private String units;
  private int direction;
  private String format;
  private boolean published;

  /**
   * @return the id of the leaderboard
   */
  public String getLeaderboardId() {
    return leaderboardId;
  }

  /**
   * @return the name of the leaderboard
   */
  public String getName() {
    return name;
  }

  /**
   * @return the units of the leaderboard scores
   */
  public String getUnits() {
    return units;
  }

  /**
   * @return the direction of the leaderboard scores, 2 for descending, 1 otherwise
   */
  public int getDirection() {
    return direction;
  }

  /**
   * @return the format of the leaderboard
   */
  public String getFormat() {
    return format;
  }

  /**
   * @return the publicity of the leaderboard
   */
  public boolean isPublished() {
    return published;
  }

  @Override
  protected void parse(JsonObject json) {
    // The id comes from "dev_id_string", not from the resource URI.
    leaderboardId = json.get("dev_id_string").getAsString();
    name = json.get("name").getAsString();
    units = json.get("units").getAsString();
    // Only the exact string "DESC" gives 2; any other value, such as "desc" or "ASC", gives 1.
    direction = json.get("direction").getAsString().equals("DESC") ? 2 : 1;
    format = json.get("format").getAsString();
    // Only the text "1" means published; "0" or "true" both give false.
    published = json.get("published").getAsString().equals("1");
  }
}
