/*
 * Looks up string resources by name in the package that owns a known Play services string
 * resource. It returns null when no string of that name exists.
 */
package com.norvoro.sodex.gms.common.internal;

import android.content.Context;
import android.content.res.Resources;

import javax.annotation.Nullable;

public class ResourceStringResolver
{
  private final Resources resources;
  private final String packageName;

  public ResourceStringResolver(Context context)
  {
    Preconditions.checkNotNull(context);
    resources = context.getResources();
    // The package is taken from where that known string resource lives, so every later lookup by
    // name searches that package.
    packageName = resources.getResourcePackageName(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue);
  }
  
  @Nullable
  public String getStringByName(String arg)
  {
    int id = resources.getIdentifier(arg, "string", packageName);
    // getIdentifier returns 0 for a name it cannot find. That case returns null instead of calling
    // getString with an invalid id.
    return id == 0 ? null : resources.getString(id);
  }
}
