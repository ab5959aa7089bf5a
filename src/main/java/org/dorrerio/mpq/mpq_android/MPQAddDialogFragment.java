package org.dorrerio.mpq.mpq_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;

/**
 * Dialog asking the host to add an item; it reports which dialog answered by passing back the id
 * supplied in its arguments.
 */
public class MPQAddDialogFragment extends DialogFragment {
    private static final String LOGTAG = "MPQAddDialogFragment";
    static final String ARG_DIALOG_TITLE = "mpqadd_dialog_title";
    static final String ARG_DIALOG_ID = "mpqadd_dialog_id";
    private String mDialogTitle = "Add Item";
    private int mDialogId = -1;

	// Use this instance of the interface to deliver action events
    MPQAddDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface MPQAddDialogListener {
        public void onMPQAddDialogPositiveClick(DialogFragment dialog, int id);
        public void onMPQAddDialogNegativeClick(DialogFragment dialog, int id);
    }
    
    /**
     * Casting the host here makes a host that lacks the listener fail when attached, not later on
     * a button click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOGTAG, "DEBUG onAttach() 00");
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MPQAddDialogListener so we can send events to the host
            mListener = (MPQAddDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MPQAddDialogListener");
        }
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        Log.d(LOGTAG, "DEBUG onCreateDialog() 00");
        Log.d(LOGTAG, "DEBUG onCreateDialog() 10 bundle:" + savedInstanceState);

        // Get the arguments (Bundle) set by the caller
        Log.d(LOGTAG, "DEBUG onCreateDialog() 12 mDialogTitle:" + mDialogTitle);
        // Arguments must be set before the dialog is shown; this replaces the field's initial
        // title, and yields null when the key is absent.
        mDialogTitle = getArguments().getString(ARG_DIALOG_TITLE);
        Log.d(LOGTAG, "DEBUG onCreateDialog() 22 mDialogTitle:" + mDialogTitle);
        // -1 stands for "no id given" and is passed unchanged to both callbacks.
        mDialogId = getArguments().getInt(ARG_DIALOG_ID, -1);
        Log.d(LOGTAG, "DEBUG onCreateDialog() 24 mDialogId:" + mDialogId);
         
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set dialog title
        builder.setTitle(mDialogTitle);
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.fragment_dialog_mpqadd, null));

        // Add action buttons
        builder.setPositiveButton(R.string.dialog_mpqadd_button_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The button id from the click is not used; the host gets the dialog id instead,
                // so it can tell several of these dialogs apart.
                mListener.onMPQAddDialogPositiveClick(MPQAddDialogFragment.this, mDialogId);
            }
        });
        builder.setNegativeButton(R.string.dialog_mpqadd_button_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onMPQAddDialogNegativeClick(MPQAddDialogFragment.this, mDialogId);
            }
        });
  
        return builder.create();
    }
    
}
