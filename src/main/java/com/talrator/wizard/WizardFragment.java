/*
 * Shows one page of a four-page introduction wizard, chosen by a page number passed through
 * newInstance's argument bundle. onCreateView reads that number, binds the layout's views and
 * calls handlePages, which fills the title, text and image and wires the buttons. Pages 1 to 3 ask
 * the hosting WizardActivity to advance. Page 4 shows a close button and turns the main button
 * into a premium offer. Both of page 4's buttons record in shared preferences that the wizard is
 * done, then finish the activity.
 */
package com.talrator.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.SettingsActivity;

public class WizardFragment extends Fragment {

    /**
     * Page numbers that handlePages matches on; any other value leaves the layout's default
     * content and sets no click listeners.
     */
    public static final int WIZARD_PAGE_1 = 1;
    public static final int WIZARD_PAGE_2 = 2;
    public static final int WIZARD_PAGE_3 = 3;
    public static final int WIZARD_PAGE_4 = 4;

    private TextView subscribeButton;
    private TextView closeButton;
    private ImageView img;
    private TextView title;
    private TextView text;

    private int type;

    /**
     * Keeps the page number in the argument bundle rather than in a field, so the system restores
     * it when it recreates the fragment.
     */
    public static WizardFragment newInstance(int type) {
        WizardFragment f = new WizardFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = getArguments().getInt("type", WIZARD_PAGE_1);
        View v = inflater.inflate(R.layout.fragment_wizard, container, false);
        subscribeButton = (TextView)v.findViewById(R.id.wizardNext);
        closeButton = (TextView)v.findViewById(R.id.wizardClose);
        // Hidden for every page; only the page 4 branch makes it visible again.
        closeButton.setVisibility(View.GONE);
        title = (TextView)v.findViewById(R.id.wizardTitle);
        text = (TextView)v.findViewById(R.id.wizardText);
        img = (ImageView)v.findViewById(R.id.wizardImage);

        handlePages();

        return v;
    }

    private void handlePages() {
        switch (type) {
            case WIZARD_PAGE_1:
                title.setText(getString(R.string.wizard_home_title));
                text.setText(getString(R.string.wizard_home_text));
                img.setImageDrawable(getResources().getDrawable(R.drawable.tuto_home));
                subscribeButton.setOnClickListener(new ButtonNext());
                break;
            case WIZARD_PAGE_2:
                title.setText(getString(R.string.wizard_search_title));
                text.setText(getString(R.string.wizard_search_text));
                img.setImageDrawable(getResources().getDrawable(R.drawable.tuto_search));
                subscribeButton.setOnClickListener(new ButtonNext());
                break;
            case WIZARD_PAGE_3:
                title.setText(getString(R.string.wizard_playlist_title));
                text.setText(getString(R.string.wizard_playlist_text));
                img.setImageDrawable(getResources().getDrawable(R.drawable.tuto_playlist));
                subscribeButton.setOnClickListener(new ButtonNext());
                break;
            case WIZARD_PAGE_4:
                title.setText(getString(R.string.wizard_vip_title));
                text.setText(getString(R.string.wizard_vip_text));
                img.setImageDrawable(getResources().getDrawable(R.drawable.tuto_vip));
                closeButton.setVisibility(View.VISIBLE);
                subscribeButton.setText(getString(R.string.wizard_button_vip));
                // Marks the wizard as finished, then opens SettingsActivity with the premium extra
                // set to true and finishes the host activity, removing it from the back stack.
                subscribeButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        noMoreWizard();
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        intent.putExtra("premium", true);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                });
                // Records completion as the offer button does, but opens nothing before finishing.
                closeButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        noMoreWizard();
                        getActivity().finish();
                    }
                });
                break;
            default:    break;
        }
    }

    /**
     * Used by pages 1 to 3; the cast means a host that is not a WizardActivity throws
     * ClassCastException on tap.
     */
    private class ButtonNext implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((WizardActivity)getActivity()).goToNextPage();
        }
    }

    /**
     * Sets the boolean "wizard" to true in the private preferences file; apply() updates memory at
     * once and writes to disk in the background, so finishing the activity right after does not
     * wait for it.
     */
    private void noMoreWizard(){
        SharedPreferences prefs = getActivity().getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("wizard", true);
        edit.apply();
    }

}
