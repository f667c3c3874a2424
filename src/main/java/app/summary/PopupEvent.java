package app.summary;

/**
 * A temperature reading picked by a tap on TemperatureGraphView: where its point is drawn (graph
 * coordinates), the time of the reading and its value in degrees Celsius.
 */
public class PopupEvent {
    private float x;
    private float y;
    private int hour;
    private int minute;
    private double value;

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

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
