/*
 * Holds the blog selected for the article screen as a navigation argument, kept in a map under the
 * key "DataBlog". fromBundle and fromSavedStateHandle load it, getDataBlog reads it, and toBundle
 * and toSavedStateHandle write it out again. A missing key is stored as null, so getDataBlog
 * returns null instead of failing. Builder fills its own map the same way, and build copies that
 * map into a new instance.
 */
package com.jallevio.garakuta.rssreader;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.jallevio.garakuta.rssreader.data.DataBlog;

import java.io.Serializable;
import java.util.HashMap;

public class FragmentArticleArgs implements NavArgs {
  /**
   * Holds at most the one "DataBlog" entry.
   */
  private final HashMap arguments = new HashMap();

  private FragmentArticleArgs() {
  }

  @SuppressWarnings("unchecked")
  private FragmentArticleArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static FragmentArticleArgs fromBundle(Bundle bundle) {
    FragmentArticleArgs __result = new FragmentArticleArgs();
    // Setting the class loader lets the bundle rebuild the stored DataBlog. The bundle must be
    // non-null because it is used here before any check.
    bundle.setClassLoader(FragmentArticleArgs.class.getClassLoader());
    if (bundle.containsKey("DataBlog")) {
      // This tests the class, not the value, so every call gives the same answer. DataBlog has to
      // be Parcelable or Serializable for the cast below.
      if (Parcelable.class.isAssignableFrom(DataBlog.class) || Serializable.class.isAssignableFrom(DataBlog.class)) {
        DataBlog dataBlog = (DataBlog) bundle.get("DataBlog");
        __result.arguments.put("DataBlog", dataBlog);
      } else {
        throw new UnsupportedOperationException(DataBlog.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      // An absent key becomes an explicit null, so the key is always present after fromBundle.
      __result.arguments.put("DataBlog", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static FragmentArticleArgs fromSavedStateHandle(
      SavedStateHandle savedStateHandle) {
    FragmentArticleArgs __result = new FragmentArticleArgs();
    if (savedStateHandle.contains("DataBlog")) {
      DataBlog dataBlog = (DataBlog) savedStateHandle.get("DataBlog");
      __result.arguments.put("DataBlog", dataBlog);
    } else {
      __result.arguments.put("DataBlog", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public DataBlog getDataBlog() {
    return (DataBlog) arguments.get("DataBlog");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("DataBlog")) {
      DataBlog dataBlog = (DataBlog) arguments.get("DataBlog");
      // A null value goes through putParcelable, which stores null under the key. A non-null value
      // of a class that is not Parcelable goes to putSerializable.
      if (Parcelable.class.isAssignableFrom(DataBlog.class) || dataBlog == null) {
        __result.putParcelable("DataBlog", Parcelable.class.cast(dataBlog));
      } else if (Serializable.class.isAssignableFrom(DataBlog.class)) {
        __result.putSerializable("DataBlog", Serializable.class.cast(dataBlog));
      } else {
        throw new UnsupportedOperationException(DataBlog.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      __result.putSerializable("DataBlog", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("DataBlog")) {
      DataBlog dataBlog = (DataBlog) arguments.get("DataBlog");
      // Uses the same choice as toBundle: a Parcelable class or a null value is set as Parcelable,
      // otherwise as Serializable.
      if (Parcelable.class.isAssignableFrom(DataBlog.class) || dataBlog == null) {
        __result.set("DataBlog", Parcelable.class.cast(dataBlog));
      } else if (Serializable.class.isAssignableFrom(DataBlog.class)) {
        __result.set("DataBlog", Serializable.class.cast(dataBlog));
      } else {
        throw new UnsupportedOperationException(DataBlog.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      __result.set("DataBlog", null);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    FragmentArticleArgs that = (FragmentArticleArgs) object;
    // Two instances are equal only if both have or both lack the key and their blogs are equal by
    // DataBlog.equals, or are both null.
    if (arguments.containsKey("DataBlog") != that.arguments.containsKey("DataBlog")) {
      return false;
    }
    if (getDataBlog() != null ? !getDataBlog().equals(that.getDataBlog()) : that.getDataBlog() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // The hash depends only on the blog, so instances that are equal under equals hash alike.
    result = 31 * result + (getDataBlog() != null ? getDataBlog().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "FragmentArticleArgs{"
        + "DataBlog=" + getDataBlog()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public Builder(FragmentArticleArgs original) {
      // putAll copies the entries into this builder's own map, so later setDataBlog calls do not
      // change original. The DataBlog object itself is shared.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public FragmentArticleArgs build() {
      // The instance copies the builder's map, so reusing the builder afterwards does not change
      // it.
      FragmentArticleArgs result = new FragmentArticleArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    public Builder setDataBlog(DataBlog dataBlog) {
      this.arguments.put("DataBlog", dataBlog);
      return this;
    }

    @SuppressWarnings("unchecked")
    public DataBlog getDataBlog() {
      return (DataBlog) arguments.get("DataBlog");
    }
  }
}
