/*
 * Dialog fragment with one untitled text field, prefilled with a hint and text, that opens the
 * soft keyboard. Pressing Done hands the typed text to target, which is cast to
 * EditDialogListener. Any dismissal resets the library action to LIST.
 */
package com.beldenix.ereader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class NameEditDialog extends DialogFragment implements TextView.OnEditorActionListener
{

    public interface EditDialogListener {
        void onFinishEditDialog(String inputText);
    }

    private TypefacedEditText titleEditor;
    private String hint;
    private String initialText;

    public Fragment target;
    /**
     * The framework re-creates fragments through this empty constructor, which leaves hint and
     * initialText null.
     */
    public NameEditDialog() { }
    public NameEditDialog(String hint, String initialText) {
        this.hint = hint;
        this.initialText = initialText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Remove ugly title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog's content is set, which is why it is done here rather than in
        // onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_name, container);

        if (Global.nightMode) view.setBackgroundColor(getResources().getColor(R.color.backgroundPrimaryNight));

        titleEditor = (TypefacedEditText) view.findViewById(R.id.TitleTypefacedEditText);
        titleEditor.setHint(hint);
        titleEditor.setText(initialText);
        titleEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normalText));
        titleEditor.requestFocus();
        // Forces the keyboard open together with the focused editor.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        titleEditor.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs on every dismissal, whether or not a name was submitted.
        Global.LibraryState.action = Global.Action.LIST;
        super.onDismiss(dialog);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action with a target set is handled. The target must implement
        // EditDialogListener or the cast throws. Returning true consumes the action but does not
        // close the dialog.
        if (EditorInfo.IME_ACTION_DONE == actionId && target != null) {
            EditDialogListener listener = (EditDialogListener) target;
            // Return input text to the listener
            listener.onFinishEditDialog(titleEditor.getText().toString());
            return true;
        }
        return false;
    }


}
