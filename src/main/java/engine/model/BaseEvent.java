package engine.model;

/**
 * The common parent of the predefined event models.
 */
public abstract class BaseEvent extends TrackEvent {
}
