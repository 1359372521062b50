/*
 * Redeems an offer through ConnectionManager and reads the message of the alert that PopupDialog
 * shows on the started activity.
 */
package ie.nordavex.extremepush

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MsgRedeemTest : MsgSdkTest() {
    private lateinit var activity: Activity

    @Before
    fun openActivity() {
        // A started activity must exist for the popup to show on; only offer 77 is redeemable.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.addRedeemable("77")
    }

    private fun popupAfterRedeeming(actionId: String): String {
        cm.actionRedeem(app, actionId)
        // The answer arrives asynchronously, so the test polls until a dialog appears.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun redeemSuccessShowsPopup() {
        assertEquals("Offer redeemed", popupAfterRedeeming("77"))
    }

    @Test
    fun refusedRedeemShowsItsStatusInPopup() {
        // Offer 78 was never added, and the refusal's status 409 ends up in the message.
        assertEquals("Offer could not be redeemed (error 409)", popupAfterRedeeming("78"))
    }
}
