/*
 * Four priority levels whose labels equal the constant names; toString returns that label.
 */
package lc.sdk.model;

public enum Priority {
    high("high"),
    medium("medium"),
    low("low"),
    ultralow("ultralow");

    private String label;

    Priority(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public String toString() {
        return getLabel();
    }
}
