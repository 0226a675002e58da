/*
 * Each value is a distinct power of two (1, 2, 4), so a mask can test each.
 */
package cn.telvotec.api2.types;

/**
 * Bits of AbilityInfo.hashItems.
 */
public enum HashItem {
    TEID_SM3(1), TEID_SHA1(2), TEID_SHA256(4);

    private final int value;

    HashItem(int value) {
        this.value = value;
    }

    public final int value() {
        return value;
    }
}
