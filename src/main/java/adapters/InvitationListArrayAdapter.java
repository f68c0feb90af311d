/*
 * Shows pending conversation invitations, each row with Accept and Refuse buttons. getView binds
 * the invitation's picture, name and time, and gives each button a ManageInviteClicked listener
 * that holds that row's invitation. A click sends the accept or deny API call and removes the
 * invitation from the adapter's list. Once the list is empty, it finishes the hosting
 * InvitesActivity.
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
import android.widget.Toast;

import api.ApiManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.InvitesActivity;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Invitation;

public class InvitationListArrayAdapter extends ArrayAdapter<Invitation> {

	private ArrayList<Invitation> objs;
	private static LayoutInflater mInflater = null;
	/**
	 * Overwritten on each getView, so these hold the last bound row rather than a clicked one. For
	 * that reason each listener carries its own invitation.
	 */
	private Invitation invite;
	private int position;
	
	public InvitationListArrayAdapter(Context ctx, int textViewId, ArrayList<Invitation> obj) {
		super(ctx, textViewId, obj);
		this.objs = obj;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		this.position = position;
		invite = objs.get(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_invites, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.list_row_image);
			holder.friendName = (TextView) convertView.findViewById(R.id.list_row_friend_name);
			holder.time = (TextView) convertView.findViewById(R.id.list_row_time);
			holder.accept = (TextView) convertView.findViewById(R.id.btn_accept);
			holder.refuse = (TextView) convertView.findViewById(R.id.btn_refuse);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.image.setImageResource(R.drawable.vynil);
		
		String mediaUrl = invite.getUserPicture();
		if(mediaUrl!=null && mediaUrl.length()>0){
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(mediaUrl, holder.image);
		}
	    holder.friendName.setText(invite.getUserName());
	    holder.time.setText(invite.getTime());
		
	    Resources r = getContext().getResources();
		convertView.setBackgroundColor(r.getColor(R.color.white));
	    holder.time.setTextColor(r.getColor(R.color.talrator_grey));
	    // New listeners replace those of a recycled view, so each button acts on the invitation
	    // the row now shows.
	    holder.accept.setOnClickListener(new ManageInviteClicked(invite));
	    holder.refuse.setOnClickListener(new ManageInviteClicked(invite));
	    
		return convertView;
	}
	
	private class ManageInviteClicked implements View.OnClickListener {

		// The invitation of the row whose button was clicked
		private final Invitation clickedInvite;

		ManageInviteClicked(Invitation clickedInvite) {
			this.clickedInvite = clickedInvite;
		}
		
		/**
		 * The host context must be an InvitesActivity, or the cast throws. Any view id other than
		 * btn_accept is treated as a refusal.
		 */
		@Override
		public void onClick(View v) {
			
			InvitesActivity ctx = (InvitesActivity) getContext();
			
			if (v.getId() == R.id.btn_accept) {
				Toast.makeText(getContext(), "ACCEPTED", Toast.LENGTH_SHORT).show();
				ApiManager.ChatConversationInviteAccept(ctx, 
						null, clickedInvite.getConversationID());
			} else {
				Toast.makeText(getContext(), "REFUSED", Toast.LENGTH_SHORT).show();
				ApiManager.ChatConversationInviteDenny(ctx,
						null, clickedInvite.getConversationID());
			}

			// objs is the list handed to ArrayAdapter, so removing here also lowers the adapter's
			// count before notifyDataSetChanged redraws.
			objs.remove(clickedInvite);
			if (objs.isEmpty()) {
				Toast.makeText(getContext(), "All invites where reviewed", Toast.LENGTH_SHORT).show();
				ctx.finish();
			}			

			notifyDataSetChanged();
			
		}
	}
	
	private static class ViewHolder {
		ImageView image;
		TextView friendName;
		TextView time;
		TextView accept;
		TextView refuse;
	}
}
