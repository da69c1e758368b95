/*
 * Binds each activity in a shared ResourceFactory to a reusable activity component view for a
 * list. Two view types separate items with an image URL from items without one, so a recycled view
 * is always reused for the same kind of item. In comment-view mode, position 0 acts as the head of
 * a thread and later rows as its comments, and that mode also decides when a more-comments bar
 * appears.
 */
package im.getsocial.sdk.core.UI.content;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.resource.ResourceFactory;

public class ActivitiesAdapter extends BaseAdapter {
	private ResourceFactory<im.getsocial.sdk.core.resources.entities.Activity> activities;
	private ContentView contentView;
	private boolean commentViewBehaviour;

	public ActivitiesAdapter(ContentView contentView, ResourceFactory<im.getsocial.sdk.core.resources.entities.Activity> activities) {
		this.contentView = contentView;
		this.activities = activities;
	}

	public void setCommentViewBehaviour(boolean flag) {
		commentViewBehaviour = flag;
	}

	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public im.getsocial.sdk.core.resources.entities.Activity getItem(int position) {
		return activities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Null entries fall into type 0, the type without an image.
		if(activities.get(position) != null) {
			if(activities.get(position).hasImageUrl()){
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Casts the recycled view directly; getView only ever returns these Activity components,
		// so any convertView passed back here is one.
		im.getsocial.sdk.core.UI.components.Activity activityView = (im.getsocial.sdk.core.UI.components.Activity)convertView;
		
		if (activityView == null) {
            activityView = new im.getsocial.sdk.core.UI.components.Activity(parent.getContext(), contentView);
        }
		
		activityView.setResource(activities.get(position));

		if(commentViewBehaviour){
			activityView.disableClick();
			activityView.setCommentsViewBehaviour(position != 0, position == 0);
			activityView.setMaxLinesLimit(false);
			// The bar is considered only when the head item has more than 4 comments. It is hidden
			// once the rows after the head (size - 1) cover that count; otherwise it shows when
			// the view's comments-view flag set above is false. With 10 comments and 10 rows after
			// the head it is hidden.
			if(activities.get(0).getCommentsSummary().getNumberOfComments() > 4){
				if (activities.size() - 1 >= activities.get(0).getCommentsSummary().getNumberOfComments()) {
					activityView.showMoreCommentsBar(false);
				}
				else {
					activityView.showMoreCommentsBar(! activityView.getCommentsViewBehaviour());
				}
			}
		}else{
			// Outside comment mode the line limit is turned on and comment behaviour off,
			// resetting any recycled view that was used in comment mode.
			activityView.setCommentsViewBehaviour(false,false);
			activityView.setMaxLinesLimit(true);
		}
		return activityView;
	}
}
