/*
 * Sends an entered email address to PageWerkzApp's registration check and turns the callback into
 * view actions. checkEmailIsValid locks the input box and button and remembers the address, then
 * onSuccess or onFailure for the EMAIL_REGISTER source reacts. A 200 success shows the user-exists
 * message; a 400 failure opens password entry with the remembered address; -1 reports no
 * connection. Every failure code unlocks the controls, but a success other than 200 leaves them
 * locked.
 */
package com.galnovel.android.store.sctc.claimcode.email;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

public class EmailPresenter implements EmailContract.MyPresenter, CallBackAPI {
    private EmailContract.MyView view;
    private String targetEmail;

    public EmailPresenter(EmailContract.MyView view) {
        this.view = view;
    }


    @Override
    public void checkEmailIsValid(String email) {
        // Locking first stops a second press from starting another request while this one is
        // pending.
        view.disableEmailBox();
        view.disableContinue();
        // Kept so a 400 failure can pass the same address on to password entry.
        this.targetEmail = email;
        PageWerkzApp.registerEmail(email, this);
    }

    @Override
    public void onStart(String msg, CallBackSource source) {

    }

    @Override
    public void onSuccess(String responseCode, CallBackSource source) {
        if (source.equals(CallBackSource.EMAIL_REGISTER)){
            // parseInt throws NumberFormatException if the code is not a plain integer string.
            int response=Integer.parseInt(responseCode);
            if (response==200){
                view.showUserExist();
                view.enableEmailBox();
                view.enableContinue();
            }
        }
    }

    @Override
    public void onFailure(String responseCode, CallBackSource source) {
        if (source.equals(CallBackSource.EMAIL_REGISTER)){
            int response=Integer.parseInt(responseCode);
            if (response==400){
                view.showPasswordRegister(targetEmail);
                view.enableEmailBox();
                view.enableContinue();

            }else if (response==-1){
                view.showInternetConnection();
                view.enableEmailBox();
                view.enableContinue();
            }else {
                // Any other failure, such as a server error, hands the controls back for a retry.
                view.enableEmailBox();
                view.enableContinue();
            }
        }
    }

    @Override
    public void onProgress(long present, long total, String name, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }
}
