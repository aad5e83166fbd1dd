/*
 * Password step contract: the presenter registers a user from a password and name, and the view
 * toggles continue and shows success.
 */
package com.galnovel.android.store.sctc.claimcode.password;

public interface PasswordContract {

    interface myPresenter{
        void registerUser(String password,String name);
    }

    interface myView{
        void enableContinue();
        void disableContinue();
        void showSuccessDialog(String count);
    }
}
