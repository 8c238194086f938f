package engine.model;

/**
 * The common parent of the user-info models.
 */
public abstract class BaseInfo {
}
