package collections;

/**
 * A read-only list read by index.
 */
public interface RandomAccessList {
    int getSize();

    Object get(int index);
}
