package cn.telvotec.api2.types;

/**
 * Key algorithm of a container entry (codes 01, 02, 04 and 20 of the container directory).
 */
public enum KeyAlgorithm {
    /**
     * Compared by identity; only TEID_ALG_SM2 takes the EC and no-unpad paths.
     */
    TEID_ALG_RSA1024, TEID_ALG_RSA2048, TEID_ALG_SM2, TEID_ALG_RSA1280
}
