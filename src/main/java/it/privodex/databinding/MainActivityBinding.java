/*
 * Inflates or wraps the main_activity layout and exposes its RelativeLayout root and eight named
 * views, among them a WebView, a ProgressBar and several TextViews. Both inflate overloads funnel
 * into bind, which looks up children in a fixed order and stops at the first absent one, throwing
 * with that view's resource name.
 */
package it.privodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.privodex.R;

public final class MainActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView caption;

  @NonNull
  public final RelativeLayout loader;

  /**
   * Holds the same object as the root view: bind assigns the root here rather than searching for a
   * child with id main.
   */
  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final ProgressBar myProgress;

  @NonNull
  public final TextView myTextProgress;

  @NonNull
  public final LinearLayout serviceNotAvaiable;

  @NonNull
  public final TextView titleBackground;

  @NonNull
  public final WebView webContainer;

  private MainActivityBinding(@NonNull RelativeLayout rootView, @NonNull TextView caption,
      @NonNull RelativeLayout loader, @NonNull RelativeLayout main, @NonNull ProgressBar myProgress,
      @NonNull TextView myTextProgress, @NonNull LinearLayout serviceNotAvaiable,
      @NonNull TextView titleBackground, @NonNull WebView webContainer) {
    this.rootView = rootView;
    this.caption = caption;
    this.loader = loader;
    this.main = main;
    this.myProgress = myProgress;
    this.myTextProgress = myTextProgress;
    this.serviceNotAvaiable = serviceNotAvaiable;
    this.titleBackground = titleBackground;
    this.webContainer = webContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches; when attachToParent is true this method adds the view to parent
   * itself, so parent must then be non-null.
   */
  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // Tracks the id being searched, so the exception after a break names exactly the view that was
    // missing.
    int id;
    missingId: {
      // Lookups run in declaration order, and the first null result ends the block; if caption and
      // loader exist but myProgress does not, id still holds myProgress at the break, so only that
      // name is reported even when later views are missing too.
      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.loader;
      RelativeLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after the caption and
      // loader lookups but before the rest.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.myProgress;
      ProgressBar myProgress = ViewBindings.findChildViewById(rootView, id);
      if (myProgress == null) {
        break missingId;
      }

      id = R.id.myTextProgress;
      TextView myTextProgress = ViewBindings.findChildViewById(rootView, id);
      if (myTextProgress == null) {
        break missingId;
      }

      id = R.id.service_not_avaiable;
      LinearLayout serviceNotAvaiable = ViewBindings.findChildViewById(rootView, id);
      if (serviceNotAvaiable == null) {
        break missingId;
      }

      id = R.id.title_background;
      TextView titleBackground = ViewBindings.findChildViewById(rootView, id);
      if (titleBackground == null) {
        break missingId;
      }

      id = R.id.web_container;
      // findChildViewById searches the descendants of rootView, so these views may sit at any
      // depth below the root but not be the root itself.
      WebView webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      return new MainActivityBinding((RelativeLayout) rootView, caption, loader, main, myProgress,
          myTextProgress, serviceNotAvaiable, titleBackground, webContainer);
    }
    // Reached only via break; getResourceName converts the int id to its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
