package cn.telvotec.api2.types;

/**
 * Key file of a container: TEID_SIGN is the sign key (certificate EF 1011, public key EF 1012).
 */
public enum FileIdentifier {
    /**
     * CardSession maps TEID_KEY_TYPE by name with valueOf, so the names must agree.
     */
    TEID_SIGN
}
