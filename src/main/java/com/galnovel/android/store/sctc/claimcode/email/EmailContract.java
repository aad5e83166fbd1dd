/*
 * Contract for the email step: the presenter checks an address, and the view switches its input
 * and continue button and shows outcome messages.
 */
package com.galnovel.android.store.sctc.claimcode.email;

public interface EmailContract {

    interface MyPresenter{
        void checkEmailIsValid(String email);
    }

    interface MyView {
        void showPasswordRegister(String email);
        void showUserExist();
        void enableEmailBox();
        void disableEmailBox();
        void disableContinue();
        void enableContinue();
        void showInternetConnection();
        void showLoading();
        void hideLoading();
    }

}
