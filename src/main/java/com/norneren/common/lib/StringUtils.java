/*
 * Joins strings for the common library; a single helper with no state.
 */
package com.norneren.common.lib;

public class StringUtils {
  /**
   * Joins the parts with the separator between them: {"a", "b"} and "," give "a,b".
   */
  public static String join(String[] parts, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      // The separator precedes every part but the first, so an empty array yields an empty string
      // and a single part comes back alone.
      if (i > 0) sb.append(separator);
      sb.append(parts[i]);
    }
    return sb.toString();
  }
}
