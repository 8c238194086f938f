package engine.model;

/**
 * Custom event class for defining custom track events.
 * Inherits from the TrackEvent class.
 */
public class CustomEvent extends TrackEvent {

}
