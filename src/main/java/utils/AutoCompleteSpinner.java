package utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.talrator.AndroidApp.R;

public class AutoCompleteSpinner extends AutoCompleteTextView {

	public AutoCompleteSpinner(Context context) {
	    super(context);
	    setDropDownBackgroundResource(R.color.white);
	}

	public AutoCompleteSpinner(Context ctx, AttributeSet attr) {
	    super(ctx,attr);
	    setDropDownBackgroundResource(R.color.white);
	}

	/**
	 * Always true, so the dropdown filters even with empty text.
	 */
	@Override
	public boolean enoughToFilter() {
	    //called everytime on keyup to determine if dropdown filtering should occur
	    return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
	    //call the superclass.
	    try{
	        // An IllegalStateException here is only printed, so the dropdown logic below still
	        // runs.
	        super.onFocusChanged(focused, direction, previouslyFocusedRect);
	    }catch(IllegalStateException e){
	        e.printStackTrace();
	    }

	    //if the view has focus...
	    if (focused) {
	        //initiate the filter, with no filter parameter
	        Editable textEdit = getText();
	        // perform filtering if the text is not null
	        if (textEdit != null) {
	            try {
	                // Filters with the current text on focus, so the list appears before anything
	                // is typed.
	                performFiltering(textEdit, 0);
	            } catch (NullPointerException e) {
	                e.printStackTrace();
	            }
	            // show drop down
	            try {
	                showDropDown();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
}
