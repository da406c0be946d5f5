package securefile;

public class SecureFileNotFoundException extends SecureFileException {
  public SecureFileNotFoundException(String msg) {
    super(msg);
  }
}
