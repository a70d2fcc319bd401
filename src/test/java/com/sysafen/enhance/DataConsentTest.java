/*
 * Checks the Ogury consent flow under Robolectric, with the choice-manager flag set in the
 * manifest meta-data. The tests cover the dialog shown at start, how its answer becomes Enhance's
 * consent status, whether Ogury starts, and a later request made through Enhance. Each test starts
 * the app, clicks a button on the latest AlertDialog and then runs the main looper so posted
 * callbacks arrive.
 */
package com.sysafen.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import co.enhance.core.DataConsent.Status;

import com.sysafen.thirdparty.common.CommonOgury;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DataConsentTest extends OguryTestCase {

    @Before
    public void useChoiceManager() {
        // This runs after the base class's reset, because JUnit runs a superclass's @Before
        // methods first, and before any start() reads the meta-data.
        metaData().putBoolean("enhance.ogury.use_choice_manager", true);
    }

    private static void answerConsentDialog(int button) {
        // Takes the most recent dialog, so each call answers whichever dialog the previous step
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling delivers what the click posted to the main looper before the test reads any
        // status.
        idle();
    }

    @Test
    public void approvalAtStartOptsInThenTheInterstitialIsReady() {
        start();
        // Until the dialog is answered, Ogury has not started.
        assertFalse(CommonOgury.getInstance().isInitialized());
        // The neutral button gives a partial approval, which the test expects to count as
        // OPTED_IN.
        answerConsentDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Status.OPTED_IN, Enhance.getDataConsentStatus());
        assertTrue(Enhance.isInterstitialReady());
    }

    @Test
    public void refusalAtStartOptsOutAndOguryStillStarts() {
        start();
        answerConsentDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Status.OPTED_OUT, Enhance.getDataConsentStatus());
        assertTrue(CommonOgury.getInstance().isInitialized());
    }

    @Test
    public void consentRequestOpensTheEditorAndReportsItsClose() {
        start();
        answerConsentDialog(AlertDialog.BUTTON_NEGATIVE);
        Status[] closedWith = {null};
        // An array cell lets the lambda store the status, and it stays null unless the dialog's
        // close is reported.
        Enhance.requestDataConsent((sdkId, status) -> closedWith[0] = status);
        assertEquals(Status.SDK_DIALOG_WAITING, Enhance.getDataConsentStatus());

        answerConsentDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Status.OPTED_IN, Enhance.getDataConsentStatus());
        assertEquals(Status.OPTED_IN, closedWith[0]);
    }

    @Test
    public void blankKeyConsentErrorLeavesStatusUnknown() {
        // With a blank key the consent dialog reports an error instead of opening, so no button is
        // ever clicked.
        metaData().putString("enhance.ogury.api_key", " ");
        start();
        assertTrue(log().contains("ConsentManager onError"));
        assertEquals(Status.UNKNOWN, Enhance.getDataConsentStatus());
        assertFalse(CommonOgury.getInstance().isInitialized());
    }
}
