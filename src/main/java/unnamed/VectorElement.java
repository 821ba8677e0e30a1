package unnamed;

/** Base of the elements of a vector drawable. */
public abstract class VectorElement {
}
