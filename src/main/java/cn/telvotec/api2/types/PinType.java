package cn.telvotec.api2.types;

/**
 * PIN role; the value is the PIN reference (P2) of VERIFY and CHANGE REFERENCE DATA.
 */
public enum PinType {
    /**
     * Also P2 of the logout command; mapped from TEID_ROLE by name.
     */
    TEID_ROLE_USER(0x01);

    private final int value;

    PinType(int value) {
        this.value = value;
    }

    public final int value() {
        return value;
    }
}
