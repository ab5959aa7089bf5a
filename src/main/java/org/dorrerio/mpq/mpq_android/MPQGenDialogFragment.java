package org.dorrerio.mpq.mpq_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

/**
 * Single AlertDialog used for several prompts. ARG_DIALOG_TYPE picks the button labels and, for
 * ADD, an input layout. ARG_DIALOG_ID is passed back unchanged in both button callbacks.
 */
public class MPQGenDialogFragment extends DialogFragment
{
	private static final String LOGTAG = "MPQGenDialogFragment";

    /*
     * The target fragment or the activity that creates an instance of this
     * dialog fragment must implement this interface in order to receive
     * event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface MPQGenDialogListener
    {
        public void onMPQGenDialogPositiveClick(DialogFragment dialog, int dlgId);
        public void onMPQGenDialogNegativeClick(DialogFragment dialog, int dlgId);
    }

    // Receiver of the button events: target fragment, else the activity
    private MPQGenDialogListener mListener;

    private String mDialogTitle;
    private int mDialogId;
    public final static String ARG_DIALOG_TYPE   = "mpqgen_dialog_type";
    public final static String ARG_DIALOG_TITLE   = "mpqgen_dialog_title";
    public final static String ARG_DIALOG_ID = "mpqgen_dialog_id";
    public final static int ARG_DIALOG_TYPE_SAVE_DISCARD = 0;
    public final static int ARG_DIALOG_TYPE_ADD          = 1;

    public MPQGenDialogFragment()
    {
    	// Stays -1 until onCreateDialog reads the arguments.
    	mDialogId = -1;
    }

    // Override the Fragment.onAttach() method to instantiate the MPQGenDialogListener
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d(LOGTAG, "onAttach() 00");
        
        // Look first by target fragment, last by activity
        mListener = (MPQGenDialogListener) getTargetFragment();
        Log.d(LOGTAG, "onAttach() 10 mListener from fragment:" + mListener);
        if ( mListener == null )
        {
        	mListener = (MPQGenDialogListener) activity;
            Log.d(LOGTAG, "onAttach() 12 mListener from activity:" + mListener);
        }
        if ( mListener == null )
        {
        	// Verify interface is implemented by the activity or 
        	// the related fragment.
        	Log.d(LOGTAG, "onAttach() 22 Exception - no related listener");
            throw new ClassCastException(activity.toString()
                    + " must implement MPQGenDialogListener");
        }
    }
    
    /* Specialized DialogFragment, with separate view for add ops */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        Log.d(LOGTAG, "DEBUG onCreateDialog() 00");
        Log.d(LOGTAG, "DEBUG onCreateDialog() 10 bundle:" + savedInstanceState);

        Log.d(LOGTAG, "DEBUG onCreateDialog() 12 mDialogTitle:" + mDialogTitle);

		// Arguments must be set before show(). A missing type reads as 0, which selects
		// Save/Discard. An unknown type keeps OK/Cancel.
		int  ltype  = getArguments().getInt(ARG_DIALOG_TYPE);
        mDialogTitle = getArguments().getString(ARG_DIALOG_TITLE);
        Log.d(LOGTAG, "DEBUG onCreateDialog() 22 mDialogTitle:" + mDialogTitle);
        mDialogId = getArguments().getInt(ARG_DIALOG_ID, -1);
        Log.d(LOGTAG, "DEBUG onCreateDialog() 24 mDialogId:" + mDialogId);

    	// Prepare building the appropriate dialog type
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mDialogTitle);
        
        int lresPos  = android.R.string.ok;
        int lresNeg = android.R.string.cancel;
        
        if ( ARG_DIALOG_TYPE_SAVE_DISCARD == ltype )
        {
        	lresPos  = R.string.dialog_mpqgen_save;
        	lresNeg = R.string.dialog_mpqgen_discard;
        }
        else if ( ARG_DIALOG_TYPE_ADD == ltype )
        {
        	lresPos  = R.string.dialog_mpqadd_button_pos;
        	lresNeg = R.string.dialog_mpqadd_button_neg;
        	// Supply EditText fields as dialog content.
	    	// Inflate and set the layout for the dialog
        	// Pass null as the parent view because its going in the dialog layout
    	    builder.setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_mpqadd, null));
        }
        
        // Add action buttons
	    builder.setPositiveButton(lresPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Send the positive button event back to the listener
                mListener.onMPQGenDialogPositiveClick(MPQGenDialogFragment.this
                		, mDialogId);
            }
        })
        .setNegativeButton(lresNeg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Send the negative button event back to the listener
                mListener.onMPQGenDialogNegativeClick(MPQGenDialogFragment.this
                		, mDialogId);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
