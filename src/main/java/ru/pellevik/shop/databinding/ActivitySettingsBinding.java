/*
 * Binds the settings screen layout to typed view references. inflate builds the view tree from the
 * settings layout, and bind finds each of the eleven required children by resource id, then hands
 * them to the private constructor, which stores them in final fields. Every lookup must succeed
 * for bind to return anything. On the first failure, bind throws with the missing view's resource
 * name instead. Callers read the buttons, text fields, spinner and labels through the public
 * fields and reach the whole tree through getRoot.
 */
package ru.pellevik.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.pellevik.shop.R;

/**
 * Instances come only from bind, so every public field refers to a view that was found under the
 * root passed in.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts its argument to ScrollView, so the settings layout must
   * have a ScrollView at its top.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The four buttons are typed as MaterialButton, so a plain Button with one of these ids fails
   * with ClassCastException at its assignment in bind rather than being skipped.
   */
  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnInstallRollback;

  @NonNull
  public final MaterialButton btnInstallUpdate;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * The four input fields are Material TextInputEditText views, looked up by id with the same type
   * check as the buttons.
   */
  @NonNull
  public final TextInputEditText inputPrinterHost;

  @NonNull
  public final TextInputEditText inputPrinterPort;

  @NonNull
  public final TextInputEditText inputPrinterQueue;

  @NonNull
  public final TextInputEditText inputServerUrl;

  /**
   * Typed as a plain Spinner, so any Spinner subclass in the layout also binds.
   */
  @NonNull
  public final Spinner spinnerPrinterMode;

  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final TextView textUpdateStatus;

  /**
   * Called only from bind, after all eleven views are non-null. The argument order must match the
   * order of the fields it fills.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnInstallRollback,
      @NonNull MaterialButton btnInstallUpdate, @NonNull MaterialButton btnSave,
      @NonNull TextInputEditText inputPrinterHost, @NonNull TextInputEditText inputPrinterPort,
      @NonNull TextInputEditText inputPrinterQueue, @NonNull TextInputEditText inputServerUrl,
      @NonNull Spinner spinnerPrinterMode, @NonNull TextView textAppVersion,
      @NonNull TextView textUpdateStatus) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnInstallRollback = btnInstallRollback;
    this.btnInstallUpdate = btnInstallUpdate;
    this.btnSave = btnSave;
    this.inputPrinterHost = inputPrinterHost;
    this.inputPrinterPort = inputPrinterPort;
    this.inputPrinterQueue = inputPrinterQueue;
    this.inputServerUrl = inputServerUrl;
    this.spinnerPrinterMode = spinnerPrinterMode;
    this.textAppVersion = textAppVersion;
    this.textUpdateStatus = textUpdateStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root is left unattached and has no
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that LayoutInflater returns the settings root itself rather than
    // parent. Attaching is then done explicitly, and parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks views in a fixed order, from btnCheckUpdate to textUpdateStatus. For example, if both
   * btnSave and textAppVersion are missing, the exception names btnSave, because it is checked
   * first and the lookups stop there.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, reported below.
    int id;
    // The labelled block lets each failed lookup jump straight to the throw below, with id still
    // holding the one that failed.
    missingId: {
      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnInstallRollback;
      MaterialButton btnInstallRollback = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallRollback == null) {
        break missingId;
      }

      id = R.id.btnInstallUpdate;
      MaterialButton btnInstallUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallUpdate == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.inputPrinterHost;
      TextInputEditText inputPrinterHost = ViewBindings.findChildViewById(rootView, id);
      if (inputPrinterHost == null) {
        break missingId;
      }

      id = R.id.inputPrinterPort;
      TextInputEditText inputPrinterPort = ViewBindings.findChildViewById(rootView, id);
      if (inputPrinterPort == null) {
        break missingId;
      }

      id = R.id.inputPrinterQueue;
      TextInputEditText inputPrinterQueue = ViewBindings.findChildViewById(rootView, id);
      if (inputPrinterQueue == null) {
        break missingId;
      }

      id = R.id.inputServerUrl;
      TextInputEditText inputServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputServerUrl == null) {
        break missingId;
      }

      id = R.id.spinnerPrinterMode;
      Spinner spinnerPrinterMode = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPrinterMode == null) {
        break missingId;
      }

      id = R.id.textAppVersion;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.textUpdateStatus;
      TextView textUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateStatus == null) {
        break missingId;
      }

      // Reached only when all eleven lookups have succeeded. The ScrollView cast fails if the root
      // is of another type.
      return new ActivitySettingsBinding((ScrollView) rootView, btnCheckUpdate, btnInstallRollback,
          btnInstallUpdate, btnSave, inputPrinterHost, inputPrinterPort, inputPrinterQueue,
          inputServerUrl, spinnerPrinterMode, textAppVersion, textUpdateStatus);
    }
    // getResourceName returns the full package, type and entry name for id, which makes the
    // message point at the layout entry to restore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
