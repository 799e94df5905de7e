/*
 * A plain mutable holder with one getter and setter per field and no checks. Until a setter runs,
 * the numeric fields are zero and the strings are null, so an event whose type or description was
 * never set reads back as null.
 */
package org.belroto.sensorguard.Objects;

/**
 * One logged event: a "template" or a "warning" with its averaged accelerometer axes, the place
 * and the microphone level. The date is in epoch milliseconds.
 */
public class SensorObject {
    private long date;
    private String type;
    private double latitude;
    private double longitude;
    private float x;
    private float y;
    private float z;
    /**
     * Holds formatted text, not a number. For example, a template reads "1.0", and a warning 2.5
     * away from its template reads "2.50".
     */
    private String description;
    /**
     * The microphone level attached to the event. With mic step 1, a template holds the threshold
     * 1000 and a warning caused by sound holds the level it heard, such as 3000.
     */
    private int blow_value;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getBlow_value() {
        return blow_value;
    }

    public void setBlow_value(int blow_value) {
        this.blow_value = blow_value;
    }
}
