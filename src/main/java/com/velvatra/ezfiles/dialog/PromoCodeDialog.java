/*
 * Dialog that asks for a promo code, reformats it while the user types, and checks it when OK is
 * pressed. The OK click handler is set in onShow rather than through the builder, so an invalid
 * code sets an error on the field and the dialog stays open. A valid code goes to the host context
 * if that context implements PromoSubmitListener, and then the dialog is dismissed.
 * PromoTextWatcher upper-cases the text, drops characters that are not letters or digits, and
 * joins groups of four with dashes.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.listener.ViewClickListener;

import java.util.regex.Pattern;

public class PromoCodeDialog extends BaseDialogFragment {

    TextInputEditText promoInput;
    TextInputLayout promoLayout;
    /**
     * Set in onAttach only when the host context implements PromoSubmitListener; otherwise it
     * stays null and a valid code just closes the dialog.
     */
    PromoSubmitListener listener;

    @Override
    public void readArguments() {
        super.readArguments();
    }


    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.r5);
        Context context = getActivity();
        View contentView = LayoutInflater.from(context).
                inflate(R.layout.dialog_promo_code,null,false);
        promoInput = contentView.findViewById(R.id.promo_text);
        promoLayout = contentView.findViewById(R.id.promo_layout);
        promoInput.addTextChangedListener(new PromoCodeDialog.PromoTextWatcher());
        promoInput.requestFocus();
        builder.setCancelable(true);
        builder.setView(contentView);
        builder.setNegativeButton(android.R.string.cancel,null);
        // Given no handler here; the real handler set in onShow replaces AlertDialog's click
        // handling, so OK no longer dismisses on its own.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // Opens the keyboard with the dialog and pans the window so the field stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        submit();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Matches one or more ASCII letters or digits and nothing else, so the empty string fails.
     */
    public boolean isAlphanumeric(String str) {
        //alphanumeric pattern
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
        return pattern.matcher(str).matches();
    }

    void submit() {
        String promo = promoInput.getText().toString();
        if(isValidPromoCode(promo)) {
            if(listener != null) {
                listener.onPromoSubmitted(promo);
            }
            dismiss();
        } else {
            promoLayout.setError(getString( R.string.kn));
        }
    }

    /**
     * Needs exactly 19 characters, and whatever is left after all dashes are removed must be
     * letters or digits; for example, ABCD-EFGH-IJKL-MNOP passes. Dash positions are not checked,
     * and 19 dashes fail because nothing is left after they are removed.
     */
    boolean isValidPromoCode(String promo) {
        if(promo.length() != 19) {
            return false;
        }
        String p = promo.replace("-","");
        if(!isAlphanumeric(p)) {
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PromoCodeDialog.PromoSubmitListener) {
            listener = (PromoCodeDialog.PromoSubmitListener) context;
        }
    }

    public class PromoTextWatcher implements TextWatcher {

        private String lastFormatted = "";
        private boolean adding = true;

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // The replace below fires this callback again with text equal to lastFormatted, and
            // this check ends that repeat.
            if(!lastFormatted.equals(text)) {
                text = text.replace("-","");
                StringBuilder sb = new StringBuilder();
                // A dash is placed by index in the dash-free text before the character is checked,
                // so a dropped character still counts toward its group; for example, ABCD!E
                // becomes ABCD-E.
                for(int i=0;i < text.length();i++) {
                    if(i > 0 && i % 4 == 0) {
                        sb.append("-");
                    }
                    String chr = String.valueOf(text.charAt(i));
                    if(isAlphanumeric(chr)) {
                        sb.append(Character.toUpperCase(text.charAt(i)));
                    }
                }
                // While typing forward, a dash is added right after each complete group of four
                // below 19 characters, so ABCD becomes ABCD-. When deleting, this step is skipped
                // so backspace can remove a trailing dash.
                if(adding) {
                    String t = sb.toString();
                    if(t.length() < 19 && !t.endsWith("-")) {
                        String cleanT = t.replace("-","");
                        int posString = cleanT.length();
                        if(posString > 0 && posString % 4 == 0) {
                            sb.append("-");
                        }
                    }
                }
                lastFormatted = sb.toString();
                s.replace(0, s.length(), lastFormatted);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A one-character insert sets adding and a one-character delete clears it; other
            // edits, such as a paste, keep the previous value.
            if(before == 0 && count == 1) {
                //addition
                adding = true;
            } else if(before == 1 && count == 0) {
                //deletion
                adding = false;
            }
        }
    }

    public interface PromoSubmitListener {
        void onPromoSubmitted(String promo);
    }
}
