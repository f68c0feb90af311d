/*
 * Displays chat messages newest at the top by reading the backing list in reverse. A message
 * without a user id belongs to the current user and shows "Me" with their own picture. Other
 * messages take their sender name and picture from the id-to-participant map set through
 * setUserIdToUserMap.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.Conversation;
import model.Message;

import utils.User;

public class MessageListArrayAdapter extends ArrayAdapter<Message> {

	private ArrayList<Message> objs;
	private static LayoutInflater mInflater = null;
	private HashMap<String, Conversation.ConversationUser> userIdToUser;
	
	public MessageListArrayAdapter(Context ctx, int textViewId, ArrayList<Message> obj) {
		super(ctx, textViewId, obj);
		this.objs = obj;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	public void setUserIdToUserMap(HashMap<String, Conversation.ConversationUser> map) {
		userIdToUser = map;
	}
			
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

 	    // Mirrors the index. With 5 messages, position 0 shows objs[4] and position 4 shows
 	    // objs[0].
 	    int pos = super.getCount() - position - 1;
		Message msg = objs.get(pos);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_message, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.list_row_image);
			holder.senderName = (TextView) convertView.findViewById(R.id.list_row_sender_name);
			holder.msg = (TextView) convertView.findViewById(R.id.list_row_msg);
			holder.time = (TextView) convertView.findViewById(R.id.list_row_date_sent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Placeholder first, so a recycled row shows no stale picture when the sender has no URL.
		holder.image.setImageResource(R.drawable.vynil);

		String mediaUrl = null;
		
		if (msg.getUserId() == null) {
			holder.senderName.setText("Me");
			mediaUrl = User.getInstance().getImgPath();
		} else if (userIdToUser != null) {
		    holder.senderName.setText(userIdToUser.get(msg.getUserId()).getName());
			mediaUrl = userIdToUser.get(msg.getUserId()).getImg();
		}
		
		if(mediaUrl!=null && mediaUrl.length()>0){			
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(mediaUrl, holder.image);
		}		
		holder.msg.setText(msg.getMessage());
		holder.time.setText(msg.getDateSent());

		return convertView;
	}
	
	private static class ViewHolder {
		ImageView image;
		TextView senderName;
		TextView msg;
		TextView time;
	}
}
