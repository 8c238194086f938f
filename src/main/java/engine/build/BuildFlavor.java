package engine.build;

/**
 * The SDK build's package type, sent as "_package_type" (1: the overseas package).
 */
public final class BuildFlavor {

    /**
     * Fixed in the build; getPackageType always answers 1.
     */
    private static final int PACKAGE_TYPE = 1;

    private BuildFlavor() {
    }

    public static int getPackageType() {
        return PACKAGE_TYPE;
    }
}
