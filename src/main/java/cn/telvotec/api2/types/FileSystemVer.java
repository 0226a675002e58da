/*
 * A single constant carrying code 0x0101, returned unchanged by value().
 */
package cn.telvotec.api2.types;

/**
 * Values of AbilityInfo.shFileSystemVer.
 */
public enum FileSystemVer {
    TEID_FS_101(0x0101);

    private final int value;

    FileSystemVer(int value) {
        this.value = value;
    }

    public final int value() {
        return value;
    }
}
