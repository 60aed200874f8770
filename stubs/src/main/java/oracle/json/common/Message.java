// Stand-in for Oracle's JSON library (oracle.json.common): a numbered message whose text comes from a resource bundle.
package oracle.json.common;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class Message {
  private final int key;

  protected Message(int key) {
    this.key = key;
  }

  public int getKey() {
    return key;
  }

  /** "PREFIX-key: text": the bundle's MessageFormat pattern for the key (the number as a string) filled with params. */
  public String get(Object... params) {
    String id = getPrefix() + "-" + key;
    try {
      return id + ": " + MessageFormat.format(getBundle().getString(Integer.toString(key)), params);
    } catch (MissingResourceException e) {
      return params.length == 0 ? id : id + ": " + Arrays.toString(params);
    }
  }

  protected abstract ResourceBundle getBundle();

  protected abstract String getPrefix();
}
