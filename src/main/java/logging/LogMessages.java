package logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class LogMessages {

  /**
   * Creates an object with a {@link String#toString()} method backed by the given lazy message
   * supplier.
   *
   * <p>This object can be passed to any loggers {@link Log2} method as a message, and the message
   * will be evaluated only if the logger is enabled for the given level.
   *
   * @param messageSupplier The lazy object to use for constructing the message.
   * @return The lazy message.
   */
  public static Object lazy(MessageSupplier messageSupplier) {
    return new LazyMessage(messageSupplier);
  }

  /**
   * Creates an object with a {@link String#toString()} method backed by {@code
   * throwable.printStackTrace()}.
   *
   * <p>The string representation of the object will be created only if the log level is enabled.
   *
   * @param throwable The exception or {@link Throwable} to lazily log the stack trace for.
   * @return The lazy formatted stack trace.
   */
  public static Object stackTrace(final Throwable throwable) {
    return throwable == null
        ? null
        : lazy(
            new MessageSupplier() {
              @Override
              public String get() {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                return sw.toString();
              }
            });
  }

  /**
   * Identity function for {@link Throwable}.
   *
   * <p>Returns the given throwable object.
   *
   * @param throwable The exception or {@link Throwable} to pass through.
   * @return Returns the given {@link Throwable}.
   */
  public static Object identity(Throwable throwable) {
    return throwable;
  }

  /**
   * Lazy message supplier
   *
   */
  public interface MessageSupplier {
    String get();
  }

  /**
   * Simple {@link String#toString()} box around a {@link MessageSupplier}.
   */
  private static final class LazyMessage {

    private final MessageSupplier messageSupplier;

    LazyMessage(MessageSupplier messageSupplier) {
      this.messageSupplier = messageSupplier;
    }

    @Override
    public String toString() {
      return messageSupplier.get();
    }
  }
}
