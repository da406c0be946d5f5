/*
 * Four priority levels, numbered from zero for HIGH to three for ULTRALOW.
 */
package sdk.core;

public enum PriorityLevel {
    HIGH(0),
    MEDIUM(1),
    LOW(2),
    ULTRALOW(3);

    private PriorityLevel(int priority) {
    }
}
