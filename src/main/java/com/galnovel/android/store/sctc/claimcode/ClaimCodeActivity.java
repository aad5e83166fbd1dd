/*
 * Runs a two-step registration inside one container. The e-mail fragment goes in first; when it
 * calls startPasswordRegFragment, the password fragment replaces it and gets the claim code and
 * type read from the launching intent. The back stack entry lets Back return to the e-mail step,
 * and killMyself ends the whole flow.
 */
package com.galnovel.android.store.sctc.claimcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.claimcode.email.FragmentEmailRegister;
import com.galnovel.android.store.sctc.claimcode.password.FragmentPasswordRegister;

/**
 * Registers a guest with a claim code: first the e-mail, then the name and password. Started by
 * QRCodeCaptureActivity with the code, its type and the course name.
 */
public class ClaimCodeActivity extends AppCompatActivity {

    private String claimCode;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_code);
        claimCode = getIntent().getStringExtra("key_claim_code");
        type = getIntent().getStringExtra("key_type");
        // Only on a first launch: after recreation the fragment manager restores the current step
        // itself, and replacing again would send the user back to the e-mail step.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.claim_code_container,
                            FragmentEmailRegister.getInstance(getIntent().getStringExtra("key_course_name")))
                    .commit();
        }
    }

    public void startPasswordRegFragment(String email) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.claim_code_container, FragmentPasswordRegister.getInstance(email, claimCode, type))
                .addToBackStack(null)
                .commit();
    }

    public void killMyself() {
        finish();
    }
}
