/*
 * Holds typed references to the views of the hud_view layout, whose root is a LinearLayout.
 * inflate builds the layout and hands it to bind. bind resolves each required child by id and
 * throws on the first one that is absent; only after every lookup succeeds does the private
 * constructor store the views.
 */
package tech.telrimex.knightvision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.telrimex.knightvision.R;

/**
 * Every field is final and non-null once bind has returned an instance.
 */
public final class HudViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCalibrate;

  @NonNull
  public final Button btnHide;

  @NonNull
  public final Button btnPauseResume;

  @NonNull
  public final LinearLayout hudDragHandle;

  /**
   * Typed as a plain View, so only View methods can be called on it without a cast.
   */
  @NonNull
  public final View hudStatusDot;

  @NonNull
  public final TextView tvBestMove;

  @NonNull
  public final TextView tvEngineStatus;

  @NonNull
  public final TextView tvSecondMove;

  /**
   * Private, so an instance exists only after bind has found all eight children.
   */
  private HudViewBinding(@NonNull LinearLayout rootView, @NonNull Button btnCalibrate,
      @NonNull Button btnHide, @NonNull Button btnPauseResume,
      @NonNull LinearLayout hudDragHandle, @NonNull View hudStatusDot,
      @NonNull TextView tvBestMove, @NonNull TextView tvEngineStatus,
      @NonNull TextView tvSecondMove) {
    this.rootView = rootView;
    this.btnCalibrate = btnCalibrate;
    this.btnHide = btnHide;
    this.btnPauseResume = btnPauseResume;
    this.hudDragHandle = hudDragHandle;
    this.hudStatusDot = hudStatusDot;
    this.tvBestMove = tvBestMove;
    this.tvEngineStatus = tvEngineStatus;
    this.tvSecondMove = tvSecondMove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HudViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HudViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand below, as in the other inflate path. A true flag with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.hud_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HudViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Example: if tvBestMove is absent, the five lookups before it succeed, id ends as
    // R.id.tvBestMove, and tvEngineStatus and tvSecondMove are never searched.
    missingId: {
      id = R.id.btnCalibrate;
      Button btnCalibrate = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrate == null) {
        break missingId;
      }

      id = R.id.btnHide;
      Button btnHide = ViewBindings.findChildViewById(rootView, id);
      if (btnHide == null) {
        break missingId;
      }

      id = R.id.btnPauseResume;
      Button btnPauseResume = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseResume == null) {
        break missingId;
      }

      id = R.id.hudDragHandle;
      // Found by id like the other children. It is a nested layout, distinct from the root that
      // getRoot returns.
      LinearLayout hudDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (hudDragHandle == null) {
        break missingId;
      }

      id = R.id.hudStatusDot;
      View hudStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (hudStatusDot == null) {
        break missingId;
      }

      id = R.id.tvBestMove;
      TextView tvBestMove = ViewBindings.findChildViewById(rootView, id);
      if (tvBestMove == null) {
        break missingId;
      }

      id = R.id.tvEngineStatus;
      TextView tvEngineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEngineStatus == null) {
        break missingId;
      }

      id = R.id.tvSecondMove;
      TextView tvSecondMove = ViewBindings.findChildViewById(rootView, id);
      if (tvSecondMove == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed in is not a LinearLayout.
      return new HudViewBinding((LinearLayout) rootView, btnCalibrate, btnHide, btnPauseResume,
          hudDragHandle, hudStatusDot, tvBestMove, tvEngineStatus, tvSecondMove);
    }
    // The message names the first missing id, resolved through the root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
