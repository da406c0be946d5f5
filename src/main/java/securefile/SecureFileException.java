/*
 * Checked exception for Secure File handling; its constructors take a message, a cause, or both,
 * and pass them on to Exception.
 */
package securefile;

public class SecureFileException extends Exception {

  public SecureFileException(String msg) {
    super(msg);
  }

  public SecureFileException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public SecureFileException(Throwable cause) {
    super(cause);
  }
  
  
}
