/*
 * Pairs a leaderboard's metadata with the current user's score, building both from nested JSON
 * through ResourceFactory, so they reuse cached instances that share a URI.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.util.GsonHelper;

public class Leaderboard extends Resource {

  private LeaderboardMetaData leaderboardMetaData;
  private LeaderboardScore currentScore;

  /**
   * @return {@link LeaderboardMetaData}
   */
  public LeaderboardMetaData getLeaderboardMetaData() {
    return leaderboardMetaData;
  }

  /**
   * @return {@link LeaderboardScore}
   */
  public LeaderboardScore getCurrentScore() {
    return currentScore;
  }

  @Override
  protected void parse(JsonObject json) {
    leaderboardMetaData = new ResourceFactory<>(LeaderboardMetaData.class, json.getAsJsonObject("leaderboard")).get(0);

    // if myScore has no data, then current user doesn't have own score
    JsonObject jsonMyScore = GsonHelper.asJsonObject(json.getAsJsonObject("myScore").get("data"), null);

    // The score is only replaced when myScore carries data; otherwise the field keeps its earlier
    // value, which is null on a new instance.
    if (jsonMyScore != null) {
      currentScore = new ResourceFactory<>(LeaderboardScore.class, json.getAsJsonObject("myScore")).get(0);
    }
  }
}
