/*
 * Checks ProfileActivity as reached from MainActivity's profile button: openProfile builds
 * MainActivity, clicks the button and builds the profile screen from the intent that click
 * started. The form tests fill in the name and e-mail fields and submit, then read the result from
 * the info dialog, the toasts, the user_data preferences and the field texts. The photo tests tap
 * the avatar, answer the chooser it starts with a picked item, and read the toasts, the avatar
 * drawable and the stored picture URL.
 */
package id.ixtanex.siti.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;
import id.ixtanex.siti.activity.MainActivity;
import id.ixtanex.siti.activity.ProfileActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4 (edit profile) and J5 (profile photo) on ProfileActivity, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Holds the signed-in user's phone, name and e-mail, joined in the same format fields() uses.
     */
    private static final String STORED = TestSupport.USER_PHONE + "|Sari Wulandari|sari@example.com";

    private static ProfileActivity openProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_profile).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started).setup().get();
        // Clears the profile screen's started activities so that later reads only see what the
        // tests themselves cause.
        shadowOf(profile).clearNextStartedActivities();
        return profile;
    }

    /** phone|name|e-mail as the form shows them */
    private static String fields(Activity a) {
        return ((EditText) a.findViewById(R.id.profile_et_user_phone)).getText() + "|"
                + ((EditText) a.findViewById(R.id.profile_et_user_name)).getText() + "|"
                + ((EditText) a.findViewById(R.id.profile_et_user_email)).getText();
    }

    private static void submit(Activity a, String name, String email) {
        ((EditText) a.findViewById(R.id.profile_et_user_name)).setText(name);
        ((EditText) a.findViewById(R.id.profile_et_user_email)).setText(email);
        a.findViewById(R.id.btn_submit_profile).performClick();
    }

    /** Taps the avatar and hands the picked file (these bytes) back to the chooser it opened. */
    private static void pick(ProfileActivity profile, byte[] bytes) throws Exception {
        // The temporary file is placed in the screen's cache directory and handed over as a file
        // URI.
        File file = File.createTempFile("pict", ".png", profile.getCacheDir());
        pick(profile, Uri.fromFile(Files.write(file.toPath(), bytes).toFile()));
    }

    /** Taps the avatar and hands this picked item (null: no data) back to the chooser it opened. */
    private static void pick(ProfileActivity profile, Uri picked) {
        profile.findViewById(R.id.profile_civ_user_pict).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        // The chooser is started with request code 3 and wraps the ACTION_PICK intent in
        // EXTRA_INTENT.
        assertEquals(3, chooser.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A null pick returns RESULT_OK with no data intent at all.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
    }

    @Test
    public void editedProfileIsSavedAndOkClosesTheScreen() throws Exception {
        Context app = TestSupport.signedInApp();
        ProfileActivity profile = openProfile();
        // The form opens filled with the stored profile.
        assertEquals(STORED, fields(profile));

        submit(profile, "Sari W", "sari.w@example.org");
        // The success message comes as a MaterialDialog, so the test waits for one.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.notif_success_update_profile_data), info.getContentView().getText().toString());
        SharedPreferences user = app.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // The new name and e-mail are saved in user_data.
        assertEquals("Sari W|sari.w@example.org", user.getString("user_name", "") + "|" + user.getString("user_email", ""));

        info.getActionButton(DialogAction.POSITIVE).performClick();
        // Pressing the dialog's OK closes the screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void invalidInputSendsNothingAndRejectedUpdateResetsFields() throws Exception {
        Context app = TestSupport.signedInApp();
        // without a stored user id the server refuses the update (400)
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().remove("user_id").commit();
        ProfileActivity profile = openProfile();
        TextInputLayout name = profile.findViewById(R.id.profile_layout_et_user_name);
        TextInputLayout email = profile.findViewById(R.id.profile_layout_et_user_email);

        // A name of only spaces counts as empty and sets the name error.
        submit(profile, "   ", "sari@example.com");
        assertEquals(app.getString(R.string.notif_error_name_is_null), String.valueOf(name.getError()));
        submit(profile, "Sari W", "sari@");
        // Once the name is valid, its error clears and only the e-mail error remains.
        assertNull(name.getError());
        assertEquals(app.getString(R.string.notif_error_email_invalid), String.valueOf(email.getError()));

        submit(profile, "Sari W", "sari.w@example.org");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.notif_fail_update_profile_data), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());   // the invalid submits got no server reply
        // After the refusal, the fields go back to the stored values.
        assertEquals(STORED, fields(profile));

        // an error page in place of the server's reply: the same toast, the fields reset
        TestSupport.withGatewayDown(() -> {
            submit(profile, "Sari W", "sari.w@example.org");
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        });
        assertEquals(app.getString(R.string.notif_fail_update_profile_data), ShadowToast.getTextOfLatestToast());
        assertEquals(STORED, fields(profile));
    }

    @Test
    public void avatarAsksPermissionThenUploadsThePickedPicture() throws Exception {
        Context app = TestSupport.signedInApp();
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.profile_civ_user_pict).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        // The first tap requests READ_EXTERNAL_STORAGE with request code 13.
        assertEquals(13, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(profile).getNextStartedActivityForResult();                  // the permission dialog
        assertNull(shadowOf(profile).getNextStartedActivityForResult());      // and no gallery

        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageView avatar = profile.findViewById(R.id.profile_civ_user_pict);
        Drawable before = avatar.getDrawable();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes an 8x8 RGB image as PNG in memory, to be used as the picked file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        pick(profile, png.toByteArray());
        SharedPreferences user = app.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Waits for both the stored picture URL and the success toast.
        TestSupport.waitFor(() -> !user.getString("user_pict_url", "").isEmpty()
                && app.getString(R.string.notif_success_update_profile_image).equals(ShadowToast.getTextOfLatestToast()));
        // The stored URL sits under the API base URL's passenger image path.
        assertTrue(user.getString("user_pict_url", "").startsWith(app.getString(R.string.siti_api_base_url) + "v1/passenger/image/"));
        // The avatar's drawable must be replaced once the new picture loads.
        TestSupport.waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable() != before);
    }

    @Test
    public void tooLargeMissingOrRefusedPictureIsNotStored() throws Exception {
        Context app = TestSupport.signedInApp();
        ProfileActivity profile = openProfile();
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // A 512 KiB file is refused with the too-large toast at once, before any reply is awaited.
        pick(profile, new byte[512 * 1024]);
        assertEquals(app.getString(R.string.notif_error_image_too_large), ShadowToast.getTextOfLatestToast());
        // The cast selects the Uri overload; with no data intent, the data-null toast appears.
        pick(profile, (Uri) null);
        assertEquals(app.getString(R.string.notif_error_data_image_null), ShadowToast.getTextOfLatestToast());
        pick(profile, new byte[0]);   // the server refuses an empty file
        // At this point three toasts have been shown: too large, no data, and the refusal.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(app.getString(R.string.notif_fail_update_profile_image), ShadowToast.getTextOfLatestToast());

        // a gallery whose answer has no file path column, or no row: nothing to send
        Uri photo = Uri.parse("content://gallery.example/photos/7");
        // The first cursor has no columns; the second has the DATA column but no row.
        RoboCursor noRow = new RoboCursor();
        noRow.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        for (RoboCursor answer : new RoboCursor[]{new RoboCursor(), noRow}) {
            shadowOf(profile.getContentResolver()).setCursor(photo, answer);
            pick(profile, photo);
        }
        // an error page in place of the server's reply: refused as well
        TestSupport.withGatewayDown(() -> {
            pick(profile, new byte[64]);
            // The count goes from 3 to 4 here, which shows that the two gallery picks raised no
            // toast.
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 4);
        });
        assertEquals(app.getString(R.string.notif_fail_update_profile_image), ShadowToast.getTextOfLatestToast());
        // None of these picks may store a picture URL.
        assertEquals("", app.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("user_pict_url", ""));
    }
}
