/*
 * A SecureFileException subtype whose constructors only pass a message or a cause to the parent.
 */
package securefile;

public class SecureFileDataException extends SecureFileException {
  public SecureFileDataException(String msg) {
    super(msg);
  }

  public SecureFileDataException(Throwable throwable) {
    super(throwable);
  }
}
