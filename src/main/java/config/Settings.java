/*
 * Immutable value holding a size and strict and verbose flags; the private constructor means
 * instances come only from the nested Builder. Equality compares all three fields, and hashCode
 * mixes the same three, so equal instances hash alike.
 */
package config;

import java.util.Objects;

public class Settings {

  private final int size;
  private final boolean strict;
  private final boolean verbose;

  private Settings(int size, boolean strict, boolean verbose) {
    this.size = size;
    this.strict = strict;
    this.verbose = verbose;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof Settings))
      return false;
    Settings other = (Settings) o;
    return (other.size == this.size) && (other.verbose == this.verbose)  && (other.strict == this.strict);
  }

  @Override
  public int hashCode() {
    int hash = Objects.hash(size, verbose, strict);
    return hash;
  }

  public static class Builder {
    /**
     * Builder defaults are size 1 with both flags off.
     */
    private int size = 1;
    private boolean strict = false;
    private boolean verbose = false;

    public Settings build() {
      return new Settings(size, strict, verbose);
    }
  }
}
