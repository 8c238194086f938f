package engine.model;

/**
 * The DefaultEvent class is a subclass of the BaseEvent class. 
 * This class can be used to define a default track event.
 */
public class DefaultEvent extends BaseEvent {
}
