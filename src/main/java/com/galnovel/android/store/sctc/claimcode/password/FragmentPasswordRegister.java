/*
 * Collects a display name and a password with confirmation for a claim, then asks a
 * PasswordPresenter to register the user. getInstance stores the email, claim id and type code as
 * arguments, and onViewCreated reads them to build the presenter before wiring the listeners.
 * Focus listeners recolour each field and clear its error. The continue button flags every problem
 * field and calls registerUser only when all checks pass and a network is available. On success, a
 * dialog names what was added, and one second later the app returns to MainActivity and closes the
 * claim activity.
 */
package com.galnovel.android.store.sctc.claimcode.password;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.claimcode.ClaimCodeActivity;
import com.galnovel.android.store.sctc.utils.Utality;

public class FragmentPasswordRegister extends Fragment implements PasswordContract.myView {
    private PasswordPresenter presenter;
    /**
     * Argument keys shared by getInstance and onViewCreated.
     */
    private static final String KEY_CLAIM_PASSWORD="key_claim_password";
    private static final String KEY_EMAIL_PASSWORD="key_email_password";
    private static final String KEY_TYPE_PASSWORD="key_type_password";
    private EditText nameEditText;
    private EditText passwordEditText;
    private EditText confirmEditText;
    private TextInputLayout nameInputLayout;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout confirmInputLayout;
    private TextView nameTitle,passwordTitle,confirmTitle;
    private Button continueButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view=inflater.inflate(R.layout.fragment_password_registaration,container,false);
        nameEditText=view.findViewById(R.id.et_pref_name);
        passwordEditText=view.findViewById(R.id.et_new_password);
        confirmEditText=view.findViewById(R.id.et_password_reg_confirm);
        nameTitle=view.findViewById(R.id.tv_pref_name_title);
        passwordTitle=view.findViewById(R.id.tv_new_password_title);
        confirmTitle=view.findViewById(R.id.tv_password_reg_confirm_title);
        continueButton=view.findViewById(R.id.btn_continue_password);
        nameInputLayout=view.findViewById(R.id.til_et_pref_name);
        passwordInputLayout=view.findViewById(R.id.til_new_password);
        confirmInputLayout=view.findViewById(R.id.til_password_reg_confirm);
        return view;
    }

    /**
     * Takes its values in the order email, claim, type, but the presenter constructor takes claim,
     * type, email; onViewCreated reorders them.
     */
    public static FragmentPasswordRegister getInstance( String emailId,String claimId,String typeCode){
        Bundle bundle=new Bundle();
        bundle.putString(KEY_CLAIM_PASSWORD,claimId);
        bundle.putString(KEY_TYPE_PASSWORD,typeCode);
        bundle.putString(KEY_EMAIL_PASSWORD,emailId);
        FragmentPasswordRegister passwordregFragment=new FragmentPasswordRegister();
        passwordregFragment.setArguments(bundle);
        return passwordregFragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the arguments set by getInstance. With none, getArguments() returns null and this
        // line throws NullPointerException.
        String claimId=getArguments().getString(KEY_CLAIM_PASSWORD);
        String typeCode=getArguments().getString(KEY_TYPE_PASSWORD);
        String emailId=getArguments().getString(KEY_EMAIL_PASSWORD);
        // Built before the click listener exists, so registerUser always has a presenter.
        presenter=new PasswordPresenter( this,claimId,typeCode,emailId);
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    changeSelectedColor(nameTitle);
                    // mutate gives this field its own drawable, so the tint does not spread to
                    // other views that share the same background state.
                    nameEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.selected_text_color), PorterDuff.Mode.SRC_ATOP);
                    // Focus changes in either direction clear the error, so errors from the last
                    // continue press go away once the user moves between fields.
                    nameInputLayout.setError(null);
                }else {
                changeUnselectedColor(nameTitle);
                nameEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
                    nameInputLayout.setError(null);
                }
            }
        });
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    changeSelectedColor(passwordTitle);
                    passwordEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.selected_text_color), PorterDuff.Mode.SRC_ATOP);
                    passwordInputLayout.setError(null);
                }else {
                changeUnselectedColor(passwordTitle);
                passwordEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
                    passwordInputLayout.setError(null);
                }
            }
        });
        // The three focus listeners differ only in which title, field and layout they touch.
        confirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    changeSelectedColor(confirmTitle);
                    confirmEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.selected_text_color), PorterDuff.Mode.SRC_ATOP);
                    confirmInputLayout.setError(null);
                }else {
                changeUnselectedColor(confirmTitle);
                confirmEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
                    confirmInputLayout.setError(null);
                }
            }
        });
        // Each empty field gets its own error; registration goes ahead only with a name and a
        // matching, non-empty password pair.
        continueButton.setOnClickListener(view1 -> {
            String name=nameEditText.getText().toString();
            String password=passwordEditText.getText().toString();
            String confirm=confirmEditText.getText().toString();
            // The three emptiness checks run separately, so one press flags every empty field, not
            // just the first.
            if (name.isEmpty()){
                nameInputLayout.setError(getString(R.string.str_check_nameformat));
                nameTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            }else{
                nameInputLayout.setError(null);
                nameTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }
            if (password.isEmpty()){
                passwordInputLayout.setError(getString(R.string.str_check_newpwdformat));
                passwordTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            }else {
                passwordInputLayout.setError(null);
                passwordTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }
            if (confirm.isEmpty()){
                confirmInputLayout.setError(getString(R.string.str_check_newpwdformat));
                confirmTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            }else {
                confirmInputLayout.setError(null);
                confirmTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }
            // Two empty passwords are equal, so an empty name or password is turned back inside.
            if (password.equals(confirm)){
                if (name.isEmpty() || password.isEmpty()){
                    // The errors above say what is missing; nothing is sent.
                }else if (Utality.isNetworkAvailable()){
                    presenter.registerUser(password,name);

                }else {
                    Toast.makeText(getActivity(), "No internet connection!", Toast.LENGTH_LONG).show();
                }
            }else {
                // A mismatch replaces the empty-field error set above. For example, password "abc"
                // with an empty confirm shows the mismatch text, not the empty-field text.
                confirmInputLayout.setError(getString(R.string.str_check_mismatch_format));
                confirmTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            }
        });
    }

    private void changeSelectedColor(TextView view) {
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_text_color));
    }

    private void changeUnselectedColor(TextView view) {
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.unselected_text_color));

    }

    @Override
    public void enableContinue() {
        continueButton.setEnabled(true);
    }

    @Override
    public void disableContinue() {
        continueButton.setEnabled(false);

    }

    /**
     * The count string is inserted as the subject. For example, "Book A" gives "Book A has been
     * added on Reading Room."
     */
    @Override
    public void showSuccessDialog(String count) {
        Dialog alertDialog=new Dialog(getContext());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.custom_success_dialog);
        TextView txtMsg= alertDialog.findViewById(R.id.txt_msg);
        txtMsg.setText(String.format("%s has been added on Reading Room.", count));
        alertDialog.show();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        final Handler handler = new Handler();
        // After a short delay, close the dialog and return to the main screen
        final Runnable runnable = () -> {
            // Dismissing here fires the dismiss listener below, which only removes this runnable,
            // which is already running.
            if (alertDialog.isShowing())
                alertDialog.dismiss();
            Intent openMain = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP finishes any activities above an existing MainActivity, so that instance
            // comes to the front instead of a new one being stacked on top.
            openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(openMain);
            killMyself();
        };
        // If the user closes the dialog before the second passes, the pending navigation is
        // cancelled and the user stays on this screen.
        alertDialog.setOnDismissListener(dialog -> handler.removeCallbacks(runnable));
        handler.postDelayed(runnable, 1000);

    }

    /**
     * Delegates to the host, which must be a ClaimCodeActivity or the cast throws.
     */
    private void killMyself() {
        ((ClaimCodeActivity)getActivity()).killMyself();
    }
}
