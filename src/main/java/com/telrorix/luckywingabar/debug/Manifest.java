/*
 * Exposes one permission name string as a compile-time constant nested by category.
 */
package com.telrorix.luckywingabar.debug;

public final class Manifest
{
  public final static class permission
  {
      public final static String C2D_MESSAGE =
          "com.google.firebase.quickstart.analytics.permission.C2D_MESSAGE";
  };
}
