package app.common;

/** A value whose equality and hash are those of its fields. */
public interface ValueObject {
}
