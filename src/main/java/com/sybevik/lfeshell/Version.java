/*
 * Numeric dotted version with optional hyphen suffix. The constructor drops everything after the
 * first hyphen and checks the rest. Comparison is numeric, part by part, with missing parts
 * counted as zero, so "1.2" equals "1.2.0" and "1.10" ranks above "1.9". equals and hashCode
 * follow compareTo.
 */
package com.sybevik.lfeshell;

public class Version implements Comparable<Version> {

  private String version;

  public final String get() {
    return this.version;
  }

  public Version(String version) {
    if(version == null) {
          throw new IllegalArgumentException("Version can not be null");
      }
      // "1.2.3-beta" keeps "1.2.3"; "-1" leaves an empty first part, which the format check
      // rejects.
      String[] parts = version.split("-");
      version = parts[0];
    // Only digit groups joined by single dots pass; "1.", ".1" and "1..2" are rejected.
    if(!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
    this.version = version;
  }

  @Override public int compareTo(Version that) {
    // A null argument ranks below every version.
    if(that == null) {
            return 1;
        }
    String[] thisParts = this.get().split("\\.");
    String[] thatParts = that.get().split("\\.");
    int length = Math.max(thisParts.length, thatParts.length);
    for(int i = 0; i < length; i++) {
        // A part too large for an int, such as "99999999999", passes the format check but makes
        // parseInt throw NumberFormatException here.
        int thisPart = i < thisParts.length ?
                Integer.parseInt(thisParts[i]) : 0;
        int thatPart = i < thatParts.length ?
                Integer.parseInt(thatParts[i]) : 0;
        if(thisPart < thatPart) {
            return -1;
        }
        if(thisPart > thatPart) {
            return 1;
        }
    }
    return 0;
  }

  @Override public boolean equals(Object that) {
    if(this == that) {
            return true;
        }
    if(that == null) {
            return false;
        }
    if(this.getClass() != that.getClass()) {
            return false;
        }
    return this.compareTo((Version) that) == 0;
  }

  // Equal versions hash alike: trailing zero parts are left out, so "1.0" hashes as "1".
  @Override public int hashCode() {
    String[] parts = this.get().split("\\.");
    int end = parts.length;
    while (end > 0 && Integer.parseInt(parts[end - 1]) == 0) {
            end--;
        }
    int hash = 0;
    for (int i = 0; i < end; i++) {
        hash = 31 * hash + Integer.parseInt(parts[i]);
    }
    return hash;
  }

}
