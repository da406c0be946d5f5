/*
 * Checked exception without fields or messages; hasService lists it in its throws clause.
 */
package ble2;

public class BleLibStateException extends Exception {
}
