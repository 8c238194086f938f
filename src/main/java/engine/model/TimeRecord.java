package engine.model;

/**
 * A record of a timer, holding a start time, an end time and a pause time.
 */
public class TimeRecord {

    /**
     * The start time of the timer
     */
    public long startTime;

    /**
     * The end time of the timer
     */
    public long endTime;

    /**
     * The pause time of the timer
     */
    public long pauseTime;

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    /**
     * Setters do no validation, so nothing keeps startTime, pauseTime and endTime in any order.
     */
    public void setPauseTime(long pauseTime){
        this.pauseTime = pauseTime;
    }

}
