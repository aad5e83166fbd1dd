/*
 * Checks the sign-ins that need a second choice before the app holds a session. An account in two
 * organisations gets an organisation picker. An account at its device limit gets a device list,
 * and one entry must be deactivated after a confirmation alert. Each test signs in through the
 * shared login helper and waits for both the dialog and its RecyclerView rows, because they load
 * asynchronously. It then clicks or taps rows and buttons and checks PageWerkzApp's user ID or
 * token, or the server's device list. Device rows are chosen with tap, which sends a real touch
 * sequence through the list instead of calling performClick on the row.
 */
package com.galnovel.android.store.sctc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.util.Scanner;

import static com.galnovel.android.store.sctc.AccountTest.dialogWith;
import static com.galnovel.android.store.sctc.AccountTest.http;
import static com.galnovel.android.store.sctc.AccountTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-ins that ask one more thing: which organisation, which device to free. */
public class OrganizationAndDeviceTest extends AppTestBase {

    @Test
    public void chooseAnOrganisation() {
        MainActivity app = startApp();
        login(app, "twoschools@school.test", "twice123");
        // The dialog can be showing before its rows are bound, so the wait also requires both
        // organisation rows to exist.
        await(() -> dialogWith(R.id.rv_organization_list) != null
                && ((RecyclerView) dialogWith(R.id.rv_organization_list).findViewById(R.id.rv_organization_list)).getChildCount() == 2);
        Dialog dialog = dialogWith(R.id.rv_organization_list);
        // Row 1 is the second organisation; its view is kept so it can be clicked after row 0.
        View south = ((RecyclerView) dialog.findViewById(R.id.rv_organization_list)).getChildAt(1);
        assertEquals("South School", ((TextView) south.findViewById(R.id.txtOrganizationName)).getText().toString());
        ((RecyclerView) dialog.findViewById(R.id.rv_organization_list)).getChildAt(0).performClick(); // North first; then she changes her mind
        south.performClick();
        dialog.findViewById(R.id.btn_organization_continue).performClick();

        assertEquals("u-two-south", PageWerkzApp.getUserID());
        // The next screen shows the signed-in account's email.
        assertEquals("twoschools@school.test", AccountTest.text(AccountTest.next(app), R.id.tv_user_email));
    }

    @Test
    public void freeADeviceAtTheDeviceLimit() throws Exception {
        MainActivity app = startApp();
        login(app, "full@school.test", "full123");
        // The wait covers both the dialog and its two device rows, as in the organisation case.
        await(() -> dialogWith(R.id.rv_device_list) != null
                && ((RecyclerView) dialogWith(R.id.rv_device_list).findViewById(R.id.rv_device_list)).getChildCount() == 2);
        Dialog dialog = dialogWith(R.id.rv_device_list);
        // The count label starts with the number of registered devices.
        assertTrue(((TextView) dialog.findViewById(R.id.deviceCount)).getText().toString().startsWith("2 devices"));
        RecyclerView list = dialog.findViewById(R.id.rv_device_list);
        // Row 0 is the device named "Old phone", as the confirmation text in the
        // failed-deactivation test shows.
        tap(list, list.getChildAt(0));
        dialog.findViewById(R.id.btn_device_continue).performClick();
        // Continue opens a confirmation AlertDialog, which is then the latest dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deactivates the device and then completes the sign-in asynchronously.
        await(() -> !PageWerkzApp.getToken().isEmpty());

        assertEquals("u-full", PageWerkzApp.getUserID());
        // Asks the server for the account's devices directly, sending the new session's password
        // token and API key as request headers.
        HttpURLConnection devices = http("GET", server.baseUrl() + "api/devices", null,
                "PASSWORD", PageWerkzApp.getToken(), "APIKEY", PageWerkzApp.getApiKey());
        // The "\\A" delimiter makes Scanner return the whole response body as one token.
        String left = new Scanner(devices.getInputStream()).useDelimiter("\\A").next();
        // The freed device is gone and the other entries remain; the body is the failure message
        // if the check fails.
        assertTrue(left, !left.contains("Old phone") && left.contains("School iPad") && left.contains("Android_Phone"));
    }

    @Test
    public void oneOrganisationAtTheDeviceLimitFreesADeviceFirst() {
        MainActivity app = startApp();
        login(app, "oneschool@school.test", "once123");
        await(() -> dialogWith(R.id.rv_device_list) != null
                && ((RecyclerView) dialogWith(R.id.rv_device_list).findViewById(R.id.rv_device_list)).getChildCount() == 1);
        // With a single organisation, no session exists yet while the device list is showing.
        assertEquals("", PageWerkzApp.getToken());
        Dialog dialog = dialogWith(R.id.rv_device_list);
        RecyclerView list = dialog.findViewById(R.id.rv_device_list);
        tap(list, list.getChildAt(0));
        dialog.findViewById(R.id.btn_device_continue).performClick();
        // The alert is found by its message, formatted with the chosen device's name, so this also
        // checks that the confirmation names the tapped row.
        alert(app.getString(R.string.str_remove_device_confirm, "Old tablet")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !PageWerkzApp.getToken().isEmpty());
        assertEquals("u-one-north", PageWerkzApp.getUserID());
    }

    @Test
    public void aFailedDeactivationClosesItsProgressDialog() {
        MainActivity app = startApp();
        login(app, "full@school.test", "full123");
        await(() -> dialogWith(R.id.rv_device_list) != null
                && ((RecyclerView) dialogWith(R.id.rv_device_list).findViewById(R.id.rv_device_list)).getChildCount() == 2);
        // Expiring the session after the list has shown makes the deactivation request fail.
        server.expireSessions("full@school.test"); // the sign-in has run out meanwhile
        Dialog dialog = dialogWith(R.id.rv_device_list);
        RecyclerView list = dialog.findViewById(R.id.rv_device_list);
        tap(list, list.getChildAt(0));
        dialog.findViewById(R.id.btn_device_continue).performClick();
        alert(app.getString(R.string.str_remove_device_confirm, "Old phone")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> AccountTest.shows(app, app.getString(R.string.str_unauthorzed)));
        // After the failure, no progress dialog with the deactivating message may still be on
        // screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()
                && shadowOf((ProgressDialog) shown).getMessage().toString().equals(app.getString(R.string.str_deactivating))));
    }

    /** A finger's tap on the child of a list. */
    private static void tap(View list, View child) {
        // getX and getY are relative to the parent, which is the list, so the centre point lands
        // on the child in the list's coordinates.
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and with no meta state, form a tap
        // rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
