// Stand-in for androidx.viewbinding (not served by the registries here): just the member that the
// project's bindings use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
