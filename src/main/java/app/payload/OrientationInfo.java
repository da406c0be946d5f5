package app.payload;

/** A screen orientation as the orientation event writes it. */
public class OrientationInfo {
    private final String orientation;

    public OrientationInfo(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }
}
