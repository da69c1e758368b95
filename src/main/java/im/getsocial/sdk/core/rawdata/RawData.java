package im.getsocial.sdk.core.rawdata;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.RawGetLeaderboard;
import im.getsocial.sdk.core.operations.RawGetLeaderboardScores;
import im.getsocial.sdk.core.operations.RawGetLeaderboardsByIds;
import im.getsocial.sdk.core.operations.RawGetLeaderboardsByLimit;

import java.util.Set;

/**
 * Static class {@link RawData} helps to obtain raw data in string format (JSON) from GetSocial backend.
 * Contains of methods to obtain leaderboards and leaderboard scores data.
 */
public class RawData {

  /**
   * Obtain raw leaderboard data as JSON.
   *
   * @param leaderboardId  the leaderboard id.
   * @param onRawDataListener callback, which will be called when data is downloaded or call returns an error
   */
  public static void getLeaderboard(String leaderboardId, final OnRawDataListener onRawDataListener) {
    // The operation is held in a final local so the observer below can read its communication
    // result.
    final RawGetLeaderboard rawGetLeaderboard = new RawGetLeaderboard();
    rawGetLeaderboard.leaderboardId = leaderboardId;
    rawGetLeaderboard.setObserver(new OperationObserver(false) {
      @Override
      protected final void onSuccess(OperationBase operationBase) {
        // Integer division treats every code from 200 to 399 as success. For example, 200/200 and
        // 399/200 are 1, while 400/200 is 2 and 199/200 is 0.
        if (rawGetLeaderboard.communication.getApiResponseCode() / 200 == 1) {
          onRawDataListener.onSuccess(rawGetLeaderboard.communication.getResponseBodyAsString());
        } else {
          // Any other code is routed to onFailure, so the listener gets the response body through
          // onFailure instead of onSuccess.
          this.onFailure(operationBase);
        }
      }

      @Override
      protected final void onFailure(OperationBase operationBase) {
        // Without a communication object there is no body to report, so a fixed message is passed
        // instead.
        if (rawGetLeaderboard.communication == null) {
          onRawDataListener.onFailure("Communications error");
          return;
        }

        // On failure the listener receives the raw response body as text, not a parsed error.
        onRawDataListener.onFailure(rawGetLeaderboard.communication.getResponseBodyAsString());
      }
    });
    // The result reaches the listener only through the observer set above.
    OperationHandler.getInstance().execute(rawGetLeaderboard);
  }

  /**
   * Obtain raw leaderboard list data as JSON for given ids.
   *
   * <p>The only difference from {@link #getLeaderboards(int, int, OnRawDataListener)} is that this method allows
   * to fetch specific leaderboards by their ids.</p>
   *
   * @param leaderboardIds a set of leaderboard IDs.
   * @param onRawDataListener  callback, which will be called when data is downloaded or call returns an error
   */
  public static void getLeaderboards(Set<String> leaderboardIds, final OnRawDataListener onRawDataListener) {
    // Same success and failure handling as getLeaderboard(String, OnRawDataListener), with the ids
    // passed on instead.
    final RawGetLeaderboardsByIds rawGetLeaderboards = new RawGetLeaderboardsByIds();
    rawGetLeaderboards.leaderboardIds = leaderboardIds;
    rawGetLeaderboards.setObserver(new OperationObserver(false) {
      @Override
      protected final void onSuccess(OperationBase operationBase) {
        // Codes 200 to 399 count as success here as well.
        if (rawGetLeaderboards.communication.getApiResponseCode() / 200 == 1) {
          onRawDataListener.onSuccess(rawGetLeaderboards.communication.getResponseBodyAsString());
        } else {
          this.onFailure(operationBase);
        }
      }

      @Override
      protected final void onFailure(OperationBase operationBase) {
        if (rawGetLeaderboards.communication == null) {
          onRawDataListener.onFailure("Communications error");
          return;
        }

        onRawDataListener.onFailure(rawGetLeaderboards.communication.getResponseBodyAsString());
      }
    });
    OperationHandler.getInstance().execute(rawGetLeaderboards);
  }


  /**
   * Obtain raw leaderboard list data as JSON for given offset (index of the first entry) and count (count of entries).
   *
   * <p>The only difference from {@link #getLeaderboards(Set, OnRawDataListener)} is that this method allows to crawl through the list with index-based pointer.</p>
   *
   * @param offset number of leaderboards to skip before returning first batch
   * @param count maximum number of leaderboards to be fetched
   * @param onRawDataListener callback, which will be called when data is downloaded or call returns an error
   */
  public static void getLeaderboards(int offset, int count, final OnRawDataListener onRawDataListener) {
    final RawGetLeaderboardsByLimit rawGetLeaderboards = new RawGetLeaderboardsByLimit();
    // Offset and count are passed on without range checks.
    rawGetLeaderboards.offset = offset;
    rawGetLeaderboards.count = count;
    rawGetLeaderboards.setObserver(new OperationObserver(false) {
      @Override
      protected final void onSuccess(OperationBase operationBase) {
        if (rawGetLeaderboards.communication.getApiResponseCode() / 200 == 1) {
          onRawDataListener.onSuccess(rawGetLeaderboards.communication.getResponseBodyAsString());
        } else {
          this.onFailure(operationBase);
        }
      }

      @Override
      protected final void onFailure(OperationBase operationBase) {
        if (rawGetLeaderboards.communication == null) {
          onRawDataListener.onFailure("Communications error");
          return;
        }

        onRawDataListener.onFailure(rawGetLeaderboards.communication.getResponseBodyAsString());
      }
    });
    OperationHandler.getInstance().execute(rawGetLeaderboards);
  }

  /**
   * Obtain raw leaderboard score list data.
   *
   * @param leaderboardId The leaderboard ID
   * @param offset number of scores to skip before returning the first batch
   * @param count maximum number of scores to be fetched
   * @param scoreType score type to fetch
   * @param onRawDataListener callback, which will be called when data is downloaded or call returns an error
   */
  public static void getLeaderboardScores(String leaderboardId, int offset, int count, int scoreType, final OnRawDataListener onRawDataListener) {
    // Same handling as the other methods; the score type is passed on unchecked.
    final RawGetLeaderboardScores rawGetLeaderboardScores = new RawGetLeaderboardScores();
    rawGetLeaderboardScores.leaderboardId = leaderboardId;
    rawGetLeaderboardScores.offset = offset;
    rawGetLeaderboardScores.count = count;
    rawGetLeaderboardScores.scoreType = scoreType;
    rawGetLeaderboardScores.setObserver(new OperationObserver(false) {
      @Override
      protected final void onSuccess(OperationBase operationBase) {
        // Codes 200 to 399 count as success.
        if (rawGetLeaderboardScores.communication.getApiResponseCode() / 200 == 1) {
          onRawDataListener.onSuccess(rawGetLeaderboardScores.communication.getResponseBodyAsString());
        } else {
          this.onFailure(operationBase);
        }
      }

      @Override
      protected final void onFailure(OperationBase operationBase) {
        if (rawGetLeaderboardScores.communication == null) {
          onRawDataListener.onFailure("Communications error");
          return;
        }

        onRawDataListener.onFailure(rawGetLeaderboardScores.communication.getResponseBodyAsString());
      }
    });
    OperationHandler.getInstance().execute(rawGetLeaderboardScores);
  }
}
