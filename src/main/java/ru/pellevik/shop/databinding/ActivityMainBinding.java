/*
 * Binds the main screen layout to typed view references. inflate builds the view tree from the
 * layout, bind finds each required child by its resource id, and the private constructor stores
 * the found views in final fields. A binding can only come from bind, and bind returns one only
 * after all ten views have been found, so callers can use the public fields without null checks.
 */
package ru.pellevik.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pellevik.shop.R;

/**
 * Each public field refers to a view inside the tree returned by getRoot. None of them is null,
 * because the constructor is reached only after every lookup in bind has succeeded.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts the view it receives to
   * ConstraintLayout to fill this field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView gateError;

  @NonNull
  public final TextView gateHint;

  @NonNull
  public final Button gateOk;

  @NonNull
  public final LinearLayout gateOverlay;

  @NonNull
  public final EditText gatePin;

  @NonNull
  public final TextView gateTitle;

  @NonNull
  public final LinearLayout leaveBlocker;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button returnOverlay;

  @NonNull
  public final WebView webView;

  /**
   * Only bind calls this, and only after every lookup has returned a non-null view.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView gateError,
      @NonNull TextView gateHint, @NonNull Button gateOk, @NonNull LinearLayout gateOverlay,
      @NonNull EditText gatePin, @NonNull TextView gateTitle, @NonNull LinearLayout leaveBlocker,
      @NonNull ProgressBar progress, @NonNull Button returnOverlay, @NonNull WebView webView) {
    this.rootView = rootView;
    this.gateError = gateError;
    this.gateHint = gateHint;
    this.gateOk = gateOk;
    this.gateOverlay = gateOverlay;
    this.gatePin = gatePin;
    this.gateTitle = gateTitle;
    this.leaveBlocker = leaveBlocker;
    this.progress = progress;
    this.returnOverlay = returnOverlay;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root view is not attached anywhere and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root view rather than
    // parent, which is the view bind needs. A given parent still supplies the layout params. When
    // attachToParent is true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the views in a fixed order, from gateError to webView. The first view not found
   * decides which id the exception names, and no lookups run after it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, reported below.
    int id;
    missingId: {
      id = R.id.gateError;
      TextView gateError = ViewBindings.findChildViewById(rootView, id);
      if (gateError == null) {
        break missingId;
      }

      id = R.id.gateHint;
      TextView gateHint = ViewBindings.findChildViewById(rootView, id);
      if (gateHint == null) {
        break missingId;
      }

      id = R.id.gateOk;
      Button gateOk = ViewBindings.findChildViewById(rootView, id);
      if (gateOk == null) {
        break missingId;
      }

      id = R.id.gateOverlay;
      LinearLayout gateOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gateOverlay == null) {
        break missingId;
      }

      id = R.id.gatePin;
      EditText gatePin = ViewBindings.findChildViewById(rootView, id);
      if (gatePin == null) {
        break missingId;
      }

      id = R.id.gateTitle;
      TextView gateTitle = ViewBindings.findChildViewById(rootView, id);
      if (gateTitle == null) {
        break missingId;
      }

      id = R.id.leaveBlocker;
      LinearLayout leaveBlocker = ViewBindings.findChildViewById(rootView, id);
      if (leaveBlocker == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.returnOverlay;
      Button returnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (returnOverlay == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout, for example when the view
      // was inflated from a different layout.
      return new ActivityMainBinding((ConstraintLayout) rootView, gateError, gateHint, gateOk,
          gateOverlay, gatePin, gateTitle, leaveBlocker, progress, returnOverlay, webView);
    }
    // getResourceName expands the int id into its package, type and entry name, so the message
    // names the view missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
