/*
 * Checked exception for card database failures that carries a message, a wrapped cause, or both.
 */
package app.cardstore;

public class StoreException extends Exception
{
    public StoreException(String message)
    {
        super(message);
    }

    public StoreException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StoreException(Throwable cause)
    {
        super(cause);
    }
}
