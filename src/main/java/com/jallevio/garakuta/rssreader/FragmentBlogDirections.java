/*
 * Builds the navigation actions that leave the blog screen: one to the article screen carrying a
 * DataBlog, and one to settings with no arguments. The article action keeps its argument in a map
 * and writes it to a Bundle under "DataBlog", the key FragmentArticleArgs.fromBundle reads. That
 * shared key is how FragmentArticle.onCreateView gets the chosen blog.
 */
package com.jallevio.garakuta.rssreader;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.jallevio.garakuta.rssreader.data.DataBlog;

import java.io.Serializable;
import java.util.HashMap;

public class FragmentBlogDirections {
  private FragmentBlogDirections() {
  }

  /**
   * Starts with no blog set. Call setDataBlog before navigating, or the bundle carries null under
   * "DataBlog".
   */
  public static FragmentBlogDirections.ActionFragmentBlogToFragmentArticle actionFragmentBlogToFragmentArticle(
      ) {
    return new FragmentBlogDirections.ActionFragmentBlogToFragmentArticle();
  }

  public static NavDirections actionFragmentBlogToFragmentSetting() {
    // Settings takes no arguments, so only the action id is needed.
    return new ActionOnlyNavDirections(R.id.action_fragmentBlog_to_fragmentSetting);
  }

  public static class ActionFragmentBlogToFragmentArticle implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionFragmentBlogToFragmentArticle() {
    }

    @SuppressWarnings("unchecked")
    public ActionFragmentBlogToFragmentArticle setDataBlog(DataBlog dataBlog) {
      // Returns this so the call can be chained onto the factory method.
      this.arguments.put("DataBlog", dataBlog);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("DataBlog")) {
        DataBlog dataBlog = (DataBlog) arguments.get("DataBlog");
        // A null value or a Parcelable class goes in as Parcelable; a non-null Serializable blog
        // goes in with putSerializable.
        if (Parcelable.class.isAssignableFrom(DataBlog.class) || dataBlog == null) {
          __result.putParcelable("DataBlog", Parcelable.class.cast(dataBlog));
        } else if (Serializable.class.isAssignableFrom(DataBlog.class)) {
          __result.putSerializable("DataBlog", Serializable.class.cast(dataBlog));
        } else {
          throw new UnsupportedOperationException(DataBlog.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        // Even an unset blog writes the key, so the receiving side finds it present with a null
        // value.
        __result.putSerializable("DataBlog", null);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public DataBlog getDataBlog() {
      return (DataBlog) arguments.get("DataBlog");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      FragmentBlogDirections.ActionFragmentBlogToFragmentArticle that = (FragmentBlogDirections.ActionFragmentBlogToFragmentArticle) object;
      if (arguments.containsKey("DataBlog") != that.arguments.containsKey("DataBlog")) {
        return false;
      }
      if (getDataBlog() != null ? !getDataBlog().equals(that.getDataBlog()) : that.getDataBlog() != null) {
        return false;
      }
      // getActionId returns a constant, so for this class only the blog comparison can make two
      // actions differ.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getDataBlog() != null ? getDataBlog().hashCode() : 0);
      // The action id joins the blog's hash, matching the fields equals compares.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionFragmentBlogToFragmentArticle(actionId=" + getActionId() + "){"
          + "DataBlog=" + getDataBlog()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_fragmentBlog_to_fragmentArticle;
    }
  }
}
