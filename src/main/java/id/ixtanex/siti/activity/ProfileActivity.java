/*
 * Shows the user's stored details from the "user_data" preferences in a form, lets the user change
 * name and email and send them to a server, and uploads a gallery image as the profile photo.
 * onCreate binds the views, then checkUserData loads the stored fields into the edit texts, and
 * checkAvaData loads the stored picture URL into the round image with Glide. The HTTP callbacks
 * run off the main thread, so every view change goes through a helper that posts to runOnUiThread.
 * On a 200 reply the preferences are written first and the screen is then refreshed from them, so
 * the form always shows what is stored. spUserData is assigned in checkUserData, and the other
 * preference reads and writes depend on that call having run first.
 */
package id.ixtanex.siti.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.hdodenhof.circleimageview.CircleImageView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.helper.Method;
import id.ixtanex.siti.model.response.ResponseUpdateProfile;
import id.ixtanex.siti.model.response.ResponseUploadImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This activity is used to show and edit user profile data (User Personal Data).
 */
public class ProfileActivity extends AppCompatActivity
        implements View.OnClickListener {

  private static final String TAG = "ProfileActivity";
  /**
   * Absolute path of the last file made by createImageFile; it is only logged when the camera
   * result (request code 4) comes back.
   */
  private String mCurrentPhotoPath;
  private CircleImageView civUserPhoto;
  private Toolbar mToolbar;
  private TextInputLayout layoutEtUserPhone, layoutEtUserName, layoutEtUserEmail;
  private EditText etUserPhone, etUserName, etUserEmail;
  private Button btnSubmit;

  /**
   * Assigned in checkUserData; checkAvaData and both server callbacks use it, so they rely on
   * onCreate having called checkUserData first.
   */
  private SharedPreferences spUserData;
  /**
   * Cached preference values. userId and userPhone are sent to the server as stored; the phone is
   * never read back from its edit text.
   */
  private String userId, userName, userPhone, userEmail, userPictUrl;


  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the context so Calligraphy can apply the configured font attribute to every view this
    // activity inflates.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.fadein,R.anim.fadeout);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    // The first child of the content frame is the root of activity_profile, which is handed to
    // Method.overrideFonts.
    ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    Method.overrideFonts(this, rootView);
    // init ui components config
    viewInit();

    // check passenger id preference
    checkUserData();
    // Must come after checkUserData, because it reads spUserData, which that call assigns.
    checkAvaData();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.profile_civ_user_pict:
        // Tapping the photo goes straight to the gallery path; when the permission is missing,
        // this only asks for it and does not open the picker.
        requestPermissionsGetImage();
        break;
      case R.id.btn_submit_profile:
        validateFormProfile();
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results are ignored for both request codes.
    if (resultCode == Activity.RESULT_OK) {
      // Request code 3 is the one pickImageFromGallery passes to startActivityForResult.
      if (requestCode == 3) {
        // Intent get image
        if (data != null) {
          String path = getPath(data.getData());
          if (path != null) {
            // Integer division truncates, so any file under 524,288 bytes passes: 600,000 bytes
            // gives 585 KB and is rejected, while 524,287 bytes gives 511 KB and is uploaded.
            long fileSizeInKb = new File(path).length() / 1024;
            if (fileSizeInKb < 512) {
              uploadImageToSitiServer(path);
            } else {
              uiMakeToast(getString(R.string.notif_error_image_too_large), Toast.LENGTH_SHORT);
            }
          } else {
            Log.d(TAG, "onActivityResult: Image path is null");
          }
        } else {
          uiMakeToast(getString(R.string.notif_error_data_image_null), Toast.LENGTH_SHORT);
        }

      } else if (requestCode == 4) {
        // Image result
        Log.d(TAG, "onActivityResult : Image Path : " + mCurrentPhotoPath);
        // Request code 4 comes from doCaptureImage; this branch only logs the photo path and the
        // returned URI, and nothing is uploaded.
        if (data != null) {
          Log.d(TAG, "Uri take picture : " + getPath(data.getData()));
        } else {
          Log.d(TAG, "onActivityResult : data null");
        }
      }
    }
  }


  /**
   * Sets the global Calligraphy default font, then looks up the views; it must run after
   * setContentView, or findViewById returns null.
   */
  private void viewInit() {
    // init default font
    CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/Raleway-R.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build());


    civUserPhoto = (CircleImageView) findViewById(R.id.profile_civ_user_pict);
    // Both click listeners are this activity; onClick dispatches on the view id.
    civUserPhoto.setOnClickListener(this);
    layoutEtUserPhone = (TextInputLayout) findViewById(R.id.profile_layout_et_user_phone);
    etUserPhone = (EditText) findViewById(R.id.profile_et_user_phone);
    layoutEtUserName = (TextInputLayout) findViewById(R.id.profile_layout_et_user_name);
    etUserName = (EditText) findViewById(R.id.profile_et_user_name);
    layoutEtUserEmail = (TextInputLayout) findViewById(R.id.profile_layout_et_user_email);
    etUserEmail = (EditText) findViewById(R.id.profile_et_user_email);

    btnSubmit = (Button) findViewById(R.id.btn_submit_profile);
    btnSubmit.setOnClickListener(this);
  }

  private void checkUserData() {
    // Missing keys read as empty strings, so with no stored user the fields show blank and an
    // empty userId is sent with requests.
    spUserData = getSharedPreferences("user_data", MODE_PRIVATE);
    userId = spUserData.getString("user_id", "");
    userName = spUserData.getString("user_name", "");
    userPhone = spUserData.getString("user_phone", "");
    userEmail = spUserData.getString("user_email", "");
    // fetchDataToView posts to the UI thread, which lets the OkHttp callbacks call checkUserData
    // directly.
    fetchDataToView();
  }

  private void checkAvaData() {
    userPictUrl = spUserData.getString("user_pict_url", "");
    // Also called after a successful upload to reload the newly stored URL.
    fetchAvaToView();
  }

  /**
   * Asks for READ_EXTERNAL_STORAGE with request code 13 when it is not granted; the picker opens
   * only when the permission is already held.
   */
  private void requestPermissionsGetImage() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // The permission is requested whether or not a rationale should be shown
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.READ_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                13);
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                13);
      }
    } else {
      pickImageFromGallery();
    }
  }

  private void pickImageFromGallery() {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    // setType replaces the data URI set by the constructor, so the chooser matches on the image
    // MIME type alone.
    intent.setType("image/*");
    // The chosen image comes back to onActivityResult with request code 3.
    startActivityForResult(Intent.createChooser(intent, "Select File"), 3);
  }

  /**
   * Turns a picked content URI into a file path; onActivityResult needs a real path to measure the
   * file size and hand it to the upload.
   */
  public String getPath(Uri uri) {
    // just some safety built in
    if (uri == null) {
      return null;
    }
    // try to retrieve the image from the media store first
    // this will only work for images selected from gallery
    String[] projection = {MediaStore.Images.Media.DATA};
    // Asks only for the DATA column. The first row's value is returned, and uri.getPath() is used
    // only when the query gives no cursor. A cursor without that column or without a row gives no
    // path.
    Cursor cursor = managedQuery(uri, projection, null, null, null);
    if (cursor != null) {
      int column_index = cursor
              .getColumnIndex(MediaStore.Images.Media.DATA);
      if (column_index < 0 || !cursor.moveToFirst()) {
        return null;
      }
      return cursor.getString(column_index);
    }
    // this is our fallback here
    return uri.getPath();
  }

  private void validateFormProfile() {

    // Name is checked before email, and the first failure stops the chain, so only one field shows
    // an error and takes focus at a time.
    if (!validateName()) return;

    if (!validateEmail()) return;

    sendProfileDataToSitiServer();
  }

  private boolean validateName() {
    // trim makes a name of only spaces count as empty. On success, setErrorEnabled(false) clears
    // the error text and the space it took.
    if (etUserName.getText().toString().trim().isEmpty()) {
      layoutEtUserName.setError(getString(R.string.notif_error_name_is_null));
      requestFocus(etUserName);
      return false;
    } else {
      layoutEtUserName.setErrorEnabled(false);
    }

    return true;
  }

  private boolean validateEmail() {
    String email = etUserEmail.getText().toString().trim();

    if (!isValidEmail(email)) {
      layoutEtUserEmail.setError(getString(R.string.notif_error_email_invalid));
      requestFocus(etUserEmail);
      return false;
    } else {
      layoutEtUserEmail.setErrorEnabled(false);
    }

    return true;
  }

  private static boolean isValidEmail(String email) {
    // TextUtils.isEmpty rejects null and "" before the pattern runs.
    return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  private void requestFocus(View view) {
    // The keyboard is forced visible only when focus actually moved to the field.
    if (view.requestFocus()) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  private void uploadImageToSitiServer(String pImagePath) {
    try {
      // The request carries userId and the file path. Its callbacks run on an OkHttp thread, which
      // is why they use uiMakeToast.
      HttpClient.postProfileImage(this, "v1/passenger/upload/image",
              userId, pImagePath, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                  uiMakeToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                  // The body can be read only once, so it is read as a whole string before
                  // parsing.
                  String responseStr = response.body().string();
                  Gson gson = new Gson();
                  ResponseUploadImage responUploadImage = null;
                  try {
                    responUploadImage = gson.fromJson(responseStr, ResponseUploadImage.class);
                  } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                  }

                  // Check Response Code from Server. A body that is not JSON, such as an error
                  // page, or an empty one fails like any other code.
                  if (responUploadImage != null && responUploadImage.getCode() != null
                          && responUploadImage.getCode() == 200) {
                    // Save the uploaded image URL to preference data
                    SharedPreferences.Editor editor = spUserData.edit();
                    // The new URL is stored first, and checkAvaData then reloads the image from
                    // preferences rather than from the reply.
                    editor.putString("user_pict_url", responUploadImage.getData().getUserImage());
                    editor.apply();
                    uiMakeToast(getString(R.string.notif_success_update_profile_image), Toast.LENGTH_SHORT);
                    checkAvaData();
                  } else {
                    uiMakeToast(getString(R.string.notif_fail_update_profile_image), Toast.LENGTH_SHORT);
                  }
                }
              });
    } catch (IOException e) {
      // An IOException thrown by postProfileImage itself shows the same failure toast as a non-200
      // reply.
      e.printStackTrace();
      uiMakeToast(getString(R.string.notif_fail_update_profile_image), Toast.LENGTH_SHORT);
    }
  }

  private void sendProfileDataToSitiServer() {
    // Create JSON Request
    JSONObject jsonObject = new JSONObject();
    try {
      // Id and phone come from the stored values, while name and email come from the form.
      jsonObject.put("passenger_id", userId);
      jsonObject.put("passenger_phone", userPhone);
      jsonObject.put("passenger_name", etUserName.getText().toString());
      jsonObject.put("passenger_email", etUserEmail.getText().toString());

    } catch (JSONException e) {
      // After a JSONException the partly built object is still sent below.
      e.printStackTrace();
    }

    try {
      HttpClient.post(this, "v1/passenger/update/profile", jsonObject, new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
          // A network failure discards the user's edits by reloading the stored values into the
          // form.
          checkUserData();
          uiMakeToast(getString(R.string.notif_error_server_not_response), Toast.LENGTH_LONG);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          String responseStr = response.body().string();
          Gson gson = new Gson();
          ResponseUpdateProfile responUpdProfile = null;
          try {
            responUpdProfile = gson.fromJson(responseStr, ResponseUpdateProfile.class);
          } catch (JsonSyntaxException e) {
            e.printStackTrace();
          }

          // Check Response Code from Server. A body that is not JSON, such as an error page, or an
          // empty one fails like any other code.
          if (responUpdProfile != null && responUpdProfile.getCode() != null
                  && responUpdProfile.getCode() == 200) {

            //update data and show dialog message
            SharedPreferences.Editor editor = spUserData.edit();
            // The values the server returns are stored, not the form's, and checkUserData then
            // shows them.
            editor.putString("user_phone", responUpdProfile.getData().getUserPhone());
            editor.putString("user_name", responUpdProfile.getData().getUserName());
            editor.putString("user_email", responUpdProfile.getData().getUserEmail());
            editor.apply();
            checkUserData();

            // Show Dialog
            uiMakeMaterialDialog(
                    getString(R.string.title_md_info),
                    getString(R.string.notif_success_update_profile_data),
                    getString(R.string.btn_ok)
            );
          } else {
            // On a non-200 code or an unreadable reply the form is reset to the stored values, as
            // on failure.
            checkUserData();
            uiMakeToast(getString(R.string.notif_fail_update_profile_data), Toast.LENGTH_SHORT);
          }
        }
      });

    } catch (IOException e) {
      e.printStackTrace();
      // Also resets the fields when the request could not be started, and says so.
      checkUserData();
      uiMakeToast(getString(R.string.notif_fail_update_profile_data), Toast.LENGTH_SHORT);
    }
  }

  /**
   * Starts the camera only if an app can handle ACTION_IMAGE_CAPTURE and a target file could be
   * made. The FileProvider URI passed as EXTRA_OUTPUT makes the camera write the full image there,
   * and the result returns with request code 4.
   */
  private void doCaptureImage() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        // If this throws, photoFile stays null and no camera activity starts.
        photoFile = createImageFile();
      } catch (IOException ex) {
        // Error occurred while creating the File
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        Log.d(TAG, "photoFile : " + photoFile);
        // The authority string must match a FileProvider authority declared for this app, or
        // getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(this,
                "id.ixtanex.siti.fileprovider",
                photoFile);
        Log.d(TAG, "takePhotoUri : " + photoURI);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, 4);
      }
    }
  }

  /**
   * The prefix is "SiTI_pict_", then a seconds-resolution timestamp, then "_". createTempFile adds
   * random digits before ".jpg", so two calls in the same second still get different files.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "SiTI_pict_" + timeStamp + "_";
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
    );

    // Remembered so the camera result handler can refer to the file it asked for.
    mCurrentPhotoPath = image.getAbsolutePath();
    return image;
  }

  /**
   * Parameters are final so the Runnable can capture them; this is callable from the OkHttp
   * callback threads.
   */
  private void uiMakeToast(final String toastMessage, final int toastLength) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(ProfileActivity.this, toastMessage, toastLength).show();
      }
    });
  }

  /**
   * The Runnable reads the fields when it runs, not when it is posted, so it shows the latest
   * values checkUserData assigned.
   */
  private void fetchDataToView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        etUserPhone.setText(userPhone);
        etUserName.setText(userName);
        etUserEmail.setText(userEmail);
      }
    });

  }

  private void fetchAvaToView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Glide.with(activity) ties the load to this activity's lifecycle.
        Glide.with(ProfileActivity.this).load(userPictUrl).into(civUserPhoto);
      }
    });
  }

  // For pop up message usage inside background thread
  private void uiMakeMaterialDialog(String titleMessage, String contentMessage, String btnMessage) {

    // The builder is made on the calling thread; only build and show run on the UI thread.
    final MaterialDialog.Builder mDialogBuilder = new MaterialDialog.Builder(this)
            .title(titleMessage)
            .content(contentMessage)
            .positiveText(btnMessage)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Finish Activity
                ProfileActivity.super.onBackPressed();
              }
            });
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mDialogBuilder.build().show();
      }
    });
  }

  /**
   * Offers two choices: the positive button captures a photo with the camera, and the negative one
   * goes through the permission check to the gallery.
   */
  private void uiShowDialogUpdatePict() {
    final MaterialDialog.Builder mDialogBuilder = new MaterialDialog.Builder(this)
            .title(getString(R.string.title_md_update_photo))
            .content(getString(R.string.content_md_update_photo))
            .positiveText(getString(R.string.btn_take_picture))
            .negativeText(getString(R.string.btn_choose_from_galery))
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // take picture
                doCaptureImage();
              }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // choose from gallery
                requestPermissionsGetImage();
              }
            });
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mDialogBuilder.build().show();
      }
    });
  }
}
