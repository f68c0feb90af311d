/*
 * Container fragment that, each time its view is created, places a new PlaylistFragment in the
 * R.id.details area and passes along its own arguments. It keeps a reference to that child so that
 * isOpenedContent and setOpenedContent can read and reset the child's openedContent flag. Before
 * the first child exists, isOpenedContent returns false and setOpenedContent does nothing.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrator.AndroidApp.R;

import utils.User;

public class PlaylistFragmentManager extends Fragment {

	public static final int PLAYLISTS = 0;
	public static final int LOCAL = 1;
	public static final int CLOUD = 2;
	public static final int OFFLINE = 3;

	private String userId;
	private boolean otherUser;
	private PlaylistFragment f;
	public boolean isOpenedContent(){return f==null?false:f.openedContent;}
	public void setOpenedContent( boolean value )
	{
		if(f != null)
			f.openedContent = value;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		Bundle extras = getArguments();
        
        userId = extras.getString("userId");
        // This fallback id is kept only in this field; the child receives the unchanged arguments
        // and applies the same fallback itself.
        if(userId == null)
        	userId = User.getInstance().getId();
        
        View view = inflater.inflate(R.layout.fragment_playlist_manager, container, false);

        
        /*
         * When this container fragment is created, we fill it with our first
         * "real" fragment
         */
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        view.findViewById(R.id.details);
        f = new PlaylistFragment();
                
        f.setArguments( extras );
        
        // replace removes any fragment already in details, so a recreated view gets a fresh
        // PlaylistFragment and f points at that new child.
        ft.replace(R.id.details, f, "PlaylistFragment");
        ft.commit();
                
		return view;
	}

}
