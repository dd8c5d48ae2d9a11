package app.res;

/** Resource id referenced by its raw value. */
public final class ResourceIds {
    /**
     * Kept as a raw number, so it does not follow resource renumbering.
     */
    public static final int resourceId = 2131231194;
}
