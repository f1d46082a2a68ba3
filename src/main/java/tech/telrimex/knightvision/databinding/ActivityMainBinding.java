/*
 * Holds typed references to every view in the activity_main layout, so callers look each view up
 * by id only once. A caller either uses inflate, which builds the layout and passes it to bind, or
 * calls bind on a view tree it already has. bind checks that every required child exists before
 * the private constructor stores them. The ScrollView root is what getRoot returns, for example to
 * hand to setContentView.
 */
package tech.telrimex.knightvision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.telrimex.knightvision.R;

/**
 * Instances never change: every field is final and is set once, from bind.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnGrantOverlay;

  @NonNull
  public final Button btnResetPieces;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final Button btnVerify;

  @NonNull
  public final CheckBox cbShow2ndMove;

  @NonNull
  public final CheckBox cbShowThreat;

  @NonNull
  public final EditText etLicenseKey;

  @NonNull
  public final Spinner spinnerDepth;

  @NonNull
  public final Spinner spinnerElo;

  @NonNull
  public final Spinner spinnerMyColor;

  @NonNull
  public final Spinner spinnerShow;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private so that bind is the only way to create an instance, which means every field it stores
   * has already been checked as non-null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnGrantOverlay,
      @NonNull Button btnResetPieces, @NonNull Button btnStart, @NonNull Button btnStop,
      @NonNull Button btnVerify, @NonNull CheckBox cbShow2ndMove, @NonNull CheckBox cbShowThreat,
      @NonNull EditText etLicenseKey, @NonNull Spinner spinnerDepth, @NonNull Spinner spinnerElo,
      @NonNull Spinner spinnerMyColor, @NonNull Spinner spinnerShow, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnGrantOverlay = btnGrantOverlay;
    this.btnResetPieces = btnResetPieces;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.btnVerify = btnVerify;
    this.cbShow2ndMove = cbShow2ndMove;
    this.cbShowThreat = cbShowThreat;
    this.etLicenseKey = etLicenseKey;
    this.spinnerDepth = spinnerDepth;
    this.spinnerElo = spinnerElo;
    this.spinnerMyColor = spinnerMyColor;
    this.spinnerShow = spinnerShow;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and adds the view itself below. A given parent still
    // supplies layout params, while the caller decides whether to attach.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag together with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching. When a view is missing, the break leaves id
    // holding that view's id. The first missing view in this order is the one reported, and views
    // after it are never searched.
    missingId: {
      id = R.id.btnGrantOverlay;
      // findChildViewById searches below rootView and returns null when no view carries the id.
      Button btnGrantOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantOverlay == null) {
        break missingId;
      }

      id = R.id.btnResetPieces;
      Button btnResetPieces = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPieces == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      Button btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.cbShow2ndMove;
      CheckBox cbShow2ndMove = ViewBindings.findChildViewById(rootView, id);
      if (cbShow2ndMove == null) {
        break missingId;
      }

      id = R.id.cbShowThreat;
      CheckBox cbShowThreat = ViewBindings.findChildViewById(rootView, id);
      if (cbShowThreat == null) {
        break missingId;
      }

      id = R.id.etLicenseKey;
      EditText etLicenseKey = ViewBindings.findChildViewById(rootView, id);
      if (etLicenseKey == null) {
        break missingId;
      }

      id = R.id.spinnerDepth;
      Spinner spinnerDepth = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDepth == null) {
        break missingId;
      }

      id = R.id.spinnerElo;
      Spinner spinnerElo = ViewBindings.findChildViewById(rootView, id);
      if (spinnerElo == null) {
        break missingId;
      }

      id = R.id.spinnerMyColor;
      Spinner spinnerMyColor = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMyColor == null) {
        break missingId;
      }

      id = R.id.spinnerShow;
      Spinner spinnerShow = ViewBindings.findChildViewById(rootView, id);
      if (spinnerShow == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed in as the root is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, btnGrantOverlay, btnResetPieces,
          btnStart, btnStop, btnVerify, cbShow2ndMove, cbShowThreat, etLicenseKey, spinnerDepth,
          spinnerElo, spinnerMyColor, spinnerShow, tvStatus);
    }
    // Reached only through a break. getResourceName turns the numeric id into a readable name of
    // the form package:id/btnStart for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
