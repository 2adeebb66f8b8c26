package com.sytenia.ishare;

import android.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public class IShareDialogFragment extends DialogFragment {
}
