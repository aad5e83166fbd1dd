/*
 * Shows the email entry screen for a claim and is the view that an EmailPresenter drives.
 * getInstance puts the course name in the arguments, and onViewCreated shows it as the heading,
 * creates the presenter and wires the listeners. Each edit re-validates the address and toggles
 * the error and the continue button. Pressing continue hands a non-empty address to the presenter.
 * Depending on the answer, the fragment shows a Snackbar at the top of the screen or asks
 * ClaimCodeActivity to open the password step.
 */
package com.galnovel.android.store.sctc.claimcode.email;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.claimcode.ClaimCodeActivity;
import com.galnovel.library.PageWerkzApp;

public class FragmentEmailRegister extends Fragment implements EmailContract.MyView {
    /**
     * Bundle key that getInstance writes and onViewCreated reads.
     */
    private static final String KEY_COURSE_NAME="key_course_name";
    private EmailPresenter presenter;
    private Button continueButton;
    private EditText emailEditText;
    private TextInputLayout emailInputLayout;
    private ConstraintLayout containerLayout;
    private TextView coureNameTextView,emailTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.fragment_email_registeration,container,false);
        continueButton=view.findViewById(R.id.btn_email_reg);
        emailEditText=view.findViewById(R.id.et_email_reg);
        emailInputLayout=view.findViewById(R.id.til_email_reg);
        containerLayout=view.findViewById(R.id.cl_email_container);
        coureNameTextView=view.findViewById(R.id.tv_course_name);
        emailTitle=view.findViewById(R.id.tv_email_reg_title);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment built without getInstance has no arguments, so the heading keeps its layout
        // text.
        if(getArguments()!=null){
           String courseName=getArguments().getString(KEY_COURSE_NAME);
           coureNameTextView.setText(courseName);
        }
        // Created after the views are bound, because the presenter calls back into them.
        presenter=new EmailPresenter(this);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String emailId=s.toString();
                if(isEmailValid(emailId)){
                    emailInputLayout.setError(null);
                    continueButton.setEnabled(true);
                    emailTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }else{
                    emailInputLayout.setError(getString(R.string.str_check_emailformat));
                    continueButton.setEnabled(false);
                    emailTitle.setTextColor(getResources().getColor(R.color.red_normnal));

                }
            }
        });
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the title colour changes here, so a red title set by the watcher is
                // overwritten when focus moves.
                if (hasFocus){
                    emailTitle.setTextColor(getResources().getColor(R.color.selected_text_color));
                }else {
                    emailTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }
            }
        });
        continueButton.setOnClickListener(view1 -> {
            String email=emailEditText.getText().toString();
            // Empty text is ignored without a message. The watcher does not block it, because with
            // checkEmail at 0 it accepts anything.
            if (!TextUtils.isEmpty(email))
            presenter.checkEmailIsValid(email);
        });

    }

    /**
     * Keeps the course name in the fragment arguments, which the framework restores when it
     * re-creates the fragment.
     */
    public static FragmentEmailRegister getInstance(String courseName) {
        Bundle bundle=new Bundle();
        bundle.putString(KEY_COURSE_NAME,courseName);
        FragmentEmailRegister emailRegister =new FragmentEmailRegister();
        emailRegister.setArguments(bundle);
        return emailRegister;

    }

    /**
     * Casts the host to ClaimCodeActivity, so any other host activity throws ClassCastException.
     */
    @Override
    public void showPasswordRegister(String email) {
        ((ClaimCodeActivity)getActivity()).startPasswordRegFragment(email);
    }

    @Override
    public void showUserExist() {
        // Anchoring to the button lets Snackbar find a suitable parent in this view hierarchy.
        Snackbar snackbar=Snackbar.make(continueButton,getString(R.string.str_email_exist),Snackbar.LENGTH_LONG);
        View snackbarView=snackbar.getView();
        // The cast holds only when the Snackbar's parent is a CoordinatorLayout. Gravity TOP then
        // shows the bar at the top of the screen instead of the bottom.
        CoordinatorLayout.LayoutParams params= (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity= Gravity.TOP;
        snackbarView.setBackgroundColor(Color.parseColor("#ff9500"));
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }

    @Override
    public void enableEmailBox() {
emailEditText.setEnabled(true);
    }

    @Override
    public void disableEmailBox() {
emailEditText.setEnabled(false);
    }

    @Override
    public void disableContinue() {
continueButton.setEnabled(false);
    }

    @Override
    public void enableContinue() {
continueButton.setEnabled(true);
    }


    /**
     * PageWerkzApp.checkEmail is a global mode. 0 accepts any text, including empty text. 1 needs
     * non-empty text that matches Android's EMAIL_ADDRESS pattern. Any other value throws
     * IllegalArgumentException from inside the text watcher on the first edit.
     */
    private boolean isEmailValid(String email) {
        if (PageWerkzApp.checkEmail == 0) {
            return true;
        } else if (PageWerkzApp.checkEmail == 1) {
            if (TextUtils.isEmpty(email)) {
                return false;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                return false;
            }
        } else {
            throw new IllegalArgumentException("check your check email flag");
        }
        // Reached only in mode 1, with an address that matched.
        return true;
    }

    /**
     * Same top-of-screen Snackbar layout as showUserExist, with the no-connection message and its
     * own background colour.
     */
    @Override
    public void showInternetConnection() {
        Snackbar snackbar=Snackbar.make(continueButton,getString(R.string.str_connect_internet),Snackbar.LENGTH_LONG);
        View snackbarView=snackbar.getView();
        CoordinatorLayout.LayoutParams params= (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity= Gravity.TOP;
        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }
}
