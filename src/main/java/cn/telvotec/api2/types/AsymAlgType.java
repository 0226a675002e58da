/*
 * Maps each user asymmetric algorithm constant to its integer code: default 0, RSA 1, SM2 2.
 */
package cn.telvotec.api2.types;

/**
 * Values of AbilityInfo.shUserAsymAlgType.
 */
public enum AsymAlgType {
    TEID_USER_ASYM_ALG_DEFAULT(0), TEID_USER_ASYM_ALG_RSA(1), TEID_USER_ASYM_ALG_SM2(2);

    private final int value;

    AsymAlgType(int value) {
        this.value = value;
    }

    public final int value() {
        return value;
    }
}
