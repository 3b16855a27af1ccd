/**
 * A numbered data resource opened by FixedMath.openResource: the bytes of its table.
 */
public class DataResource {
    public byte[] data;
}
