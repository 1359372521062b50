/*
 * Inflates or wraps the dialog_finger_print layout and exposes its LinearLayout root, two
 * TextViews and two Buttons as final fields. Both inflate overloads end in bind, which looks up
 * each child by id and either builds the holder or throws, naming the first id it could not find.
 */
package it.privodex.databinding;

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

import it.privodex.R;

public final class DialogFingerPrintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutRoot;

  @NonNull
  public final TextView tv1;

  @NonNull
  public final Button tvBtnKo;

  @NonNull
  public final Button tvBtnOn;

  @NonNull
  public final TextView tvTesto;

  private DialogFingerPrintBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutRoot, @NonNull TextView tv1, @NonNull Button tvBtnKo,
      @NonNull Button tvBtnOn, @NonNull TextView tvTesto) {
    this.rootView = rootView;
    this.layoutRoot = layoutRoot;
    this.tv1 = tv1;
    this.tvBtnKo = tvBtnKo;
    this.tvBtnOn = tvBtnOn;
    this.tvTesto = tvTesto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFingerPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, so the parent only supplies layout parameters, then calls addView itself;
   * attachToParent true therefore needs a non-null parent.
   */
  @NonNull
  public static DialogFingerPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_finger_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFingerPrintBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the missing view; for
    // example, if tv_1 is found but tv_btn_ko is not, the message reports tv_btn_ko.
    int id;
    missingId: {
      // The root itself becomes the layoutRoot field, so both fields hold the same LinearLayout; a
      // root of another type throws ClassCastException here.
      LinearLayout layoutRoot = (LinearLayout) rootView;

      id = R.id.tv_1;
      TextView tv1 = ViewBindings.findChildViewById(rootView, id);
      if (tv1 == null) {
        break missingId;
      }

      id = R.id.tv_btn_ko;
      Button tvBtnKo = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnKo == null) {
        break missingId;
      }

      id = R.id.tv_btn_on;
      Button tvBtnOn = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnOn == null) {
        break missingId;
      }

      id = R.id.tv_testo;
      TextView tvTesto = ViewBindings.findChildViewById(rootView, id);
      if (tvTesto == null) {
        break missingId;
      }

      return new DialogFingerPrintBinding((LinearLayout) rootView, layoutRoot, tv1, tvBtnKo,
          tvBtnOn, tvTesto);
    }
    // Reached only through a break; getResourceName turns the int id into its package:type/name
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
