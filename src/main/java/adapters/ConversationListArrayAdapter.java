/*
 * Binds Conversation objects to list rows that show a participant picture, the other participants'
 * names, the last message and its time. getView recycles rows through a ViewHolder stored in the
 * view's tag, and it resets the picture to a placeholder before setUsrImg loads one from a URL.
 * One highlight flag, set through setHighlighted, picks between two colour schemes for every row
 * and takes effect at the next getView.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Conversation;

import utils.User;

public class ConversationListArrayAdapter extends ArrayAdapter<Conversation> {

	private ArrayList<Conversation> objs;
	/**
	 * Static, so each new adapter replaces the inflater used by all instances.
	 */
	private static LayoutInflater mInflater = null;
	private boolean highlight;
	private ImageView more;
	
	public ConversationListArrayAdapter(Context ctx, int textViewId, ArrayList<Conversation> obj) {
		super(ctx, textViewId, obj);
		this.objs = obj;
		this.highlight = false;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	/**
	 * Loads the picture of the first participant who is not the current user and has a non-empty
	 * URL, then stops. If nobody qualifies, the placeholder stays. Here the current user is
	 * recognised by name, meaning a name containing their first or last name.
	 */
	private void setUsrImg(ArrayList<Conversation.ConversationUser> users, ImageView image) {
		
		for (Conversation.ConversationUser usr : users) {
			
			User me = User.getInstance();
			
			if (usr.getName().contains(me.getFirstName()) ||
				usr.getName().contains(me.getLastName()))
				continue ;
			
			String mediaUrl = usr.getImg();
			if(mediaUrl!=null && mediaUrl.length()>0){				
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(mediaUrl, image);
				break ;
			}
			
		}
		
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
				
		Conversation conversation = objs.get(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_conversation, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.list_row_image);
			holder.friendName = (TextView) convertView.findViewById(R.id.list_row_friend_name);
			holder.msgDesc = (TextView) convertView.findViewById(R.id.list_row_msg_desc);
			holder.time = (TextView) convertView.findViewById(R.id.list_row_time);
			holder.more = (ImageView) convertView.findViewById(R.id.list_row_more);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset first so a recycled row does not show the previous conversation's picture while
		// the new one loads.
		holder.image.setImageResource(R.drawable.vynil);

		ArrayList<Conversation.ConversationUser> users = conversation.getUsersInConversation();
		
		// When users is null, the text fields keep whatever the recycled view last showed.
		if (users != null) {

   		    // Load profil image from external url if available
		    setUsrImg(users, holder.image);
	  		  
		    // Set the user name
		    String userNames = new String();
		    String myId = User.getInstance().getId();
		
		    for (int i = 0; i < users.size(); i++) {
		    	
		    	Conversation.ConversationUser usr = users.get(i);

		    	// Here the current user is excluded by id. For example, participants me, Ana and
		    	// Bo give "Ana, Bo".
		    	if (usr.getID().contentEquals(myId))
		    		continue ;
		    	
		    	if (userNames.isEmpty())
		    		userNames += usr.getName();
		    	else userNames += ", " + usr.getName();
		    }
		    holder.friendName.setText(userNames);
		    holder.msgDesc.setText(conversation.getLastMessageBribe());
		    holder.time.setText(conversation.getLastUpdate());
		}
		
		Resources r = getContext().getResources();
		
		// Both branches set the same four properties, so a recycled view never keeps the other
		// scheme's colours.
		if (highlight == true) {
		    holder.msgDesc.setTextColor(r.getColor(R.color.white));
			convertView.setBackgroundColor(r.getColor(R.color.talrator_blue));
			holder.more.setImageResource(R.drawable.ic_action_options_white);
			holder.time.setTextColor(r.getColor(R.color.white));
		} else {
		    holder.msgDesc.setTextColor(r.getColor(R.color.talrator_blue));
			convertView.setBackgroundColor(r.getColor(R.color.white));
			holder.more.setImageResource(R.drawable.ic_action_playlists_options);
			holder.time.setTextColor(r.getColor(R.color.talrator_grey));
		    
		}

		return convertView;
	}
	
	/**
	 * Does not refresh the list, so visible rows change only after notifyDataSetChanged or a new
	 * getView.
	 */
	public void setHighlighted(boolean highlight) {
		this.highlight = highlight;
	}
	
	private static class ViewHolder {
		ImageView image;
		ImageView more;
		TextView friendName;
		TextView msgDesc;
		TextView time;
	}
}
