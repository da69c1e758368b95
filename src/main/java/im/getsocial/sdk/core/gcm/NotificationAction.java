package im.getsocial.sdk.core.gcm;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.gcm.actions.OpenActivity;
import im.getsocial.sdk.core.gcm.actions.OpenProfile;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all actions executed on notification send
 *
 * This class is abstract and cannot be instantiated, but all inheriting classes can.
 * However, they should not be initialized themselves, as the {@link #parse(String, String)} method
 * has to be use to create NotificationAction
 */
public abstract class NotificationAction {

  //region Constants

  protected final static String TAG = NotificationAction.class.getSimpleName();

  /**
   * Action ids as they appear in the actions array. They are compared case-insensitively.
   */
  protected final static String ACTION_ID_OPEN_PROFILE     = "1";
  protected final static String ACTION_ID_OPEN_ACTIVITY    = "2";
  protected final static String ACTION_ID_OPEN_CHAT_ROOM   = "3";

  //endregion

  //region Member variables

  protected String userGuid;

  //endregion

  protected NotificationAction(final String userGuid, String... args) {
    // readArgs runs inside the base constructor, before subclass field initialisers. A subclass
    // field set in readArgs must have no initialiser, or that initialiser overwrites it
    // afterwards.
    this.userGuid = userGuid;
    readArgs(args);
  }

  /** Read arguments from the array of strings to map them to corresponding constructors.
   * This method is not defined in a constructor, as it varies between different classes.
   *
   * @param args array of arguments as strings from unread notifications object.
   */
  protected abstract void readArgs(String... args);

  /** Perform action. An overriding method of a very specific action.
   *
   */
  public abstract void perform();

  /** Parse the actions string and return the list of actions associated with found ids.
   *
   * @param actionString the actions string from the unread notification object
   */
  protected static List<NotificationAction> parse(final String userGUid, final String actionString) {
    // Never returns null. On null input or any caught error, the actions parsed up to that point
    // are returned.
    List<NotificationAction> actions = new ArrayList<NotificationAction>();

    if (actionString == null) {
      return actions;
    }

    try {
      JsonArray actionArray = GsonHelper.parseToJsonArray(actionString);
      // The array is a flat list of pairs: an id at each even index, followed by its arguments.
      // For example, ["1","abc","2",["x","y"]] gives OpenProfile with {"abc"} and OpenActivity
      // with {"x","y"}.
      for (int i = 0; i < actionArray.size(); i += 2) {
        String id = actionArray.get(i).getAsString();

        String args[];
        if (actionArray.get(i+1).isJsonArray()) {
          JsonArray argArray = actionArray.get(i + 1).getAsJsonArray();
          args = new String[argArray.size()];
          for (int j = 0; j < argArray.size(); j++) {
            args[j] = argArray.get(j).getAsString();
          }
        } else {
          // A non-array argument becomes a single argument. An empty string becomes no arguments.
          String singleArg = GsonHelper.asString(actionArray.get(i+1), "");
          if ("".equalsIgnoreCase(singleArg)) {
            args = new String[0];
          } else {
            args = new String[1];
            args[0] = singleArg;
          }
        }

        // Ids that match none of the three are skipped without an error.
        if (id.equalsIgnoreCase(ACTION_ID_OPEN_PROFILE)) {
          actions.add(new OpenProfile(userGUid, args));
        }
        else if (id.equalsIgnoreCase(ACTION_ID_OPEN_ACTIVITY)) {
          actions.add(new OpenActivity(userGUid, args));
        }
        else if (id.equalsIgnoreCase(ACTION_ID_OPEN_CHAT_ROOM)) {
          // the chat action lives in an optional module, so it is loaded by name
          Constructor<?> constructor = Class.forName("im.getsocial.sdk.chat.gcm.actions.OpenDialog")
                  .getConstructor(String.class, String[].class);
          // The loaded class must have a (String, String[]) constructor and extend
          // NotificationAction.
          NotificationAction notificationAction = (NotificationAction) constructor.newInstance(userGUid, args);
          actions.add(notificationAction);
        }
      }
    } catch (IllegalArgumentException iae) {
      Log.d(TAG, "Error occurred while creating an action: wrong arguments.");
      iae.printStackTrace();
    } catch (ParsingException pe) {
      Log.d(TAG, "Error occurred while parsing the actions list.");
      pe.printStackTrace();
    } catch (InstantiationException e) {
      Log.d(TAG, "Error occurred while instancing the action.");
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      Log.d(TAG, "Error occurred while instancing the action.");
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      Log.d(TAG, "Error occurred while instancing the action.");
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      Log.d(TAG, "Error occurred while instancing the action.");
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      Log.d(TAG, "Error occurred while instancing the action.");
      e.printStackTrace();
    }

    return actions;
  }
}
