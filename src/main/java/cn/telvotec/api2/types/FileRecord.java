package cn.telvotec.api2.types;

/**
 * Public key read from a container (SM2: X || Y; RSA: modulus then exponent).
 */
public final class FileRecord {
    /**
     * Set only when the read succeeded; otherwise it keeps its earlier value.
     */
    public byte[] keyData;
}
